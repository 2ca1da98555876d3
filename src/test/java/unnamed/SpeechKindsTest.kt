/*
 * Tests SwitchRunnable on SpeechService, where kind 1 starts a speech recognition session and kind
 * 0 ends it, using Robolectric's shadow recognizer and audio recorder. The service reports events
 * through a callback that appends name and body pairs to events in order, so tests compare whole
 * event sequences. A started session holds a recognizer, a recorder or file streamer that feeds
 * it, and a recognitionState. Ending the session clears these and returns the state to INACTIVE.
 * Recording, streaming and WAV writing go on after run() returns, so waitFor polls for their
 * results.
 */
package unnamed

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.speechrecognition.AudioSourceOptions
import expo.modules.speechrecognition.RecordingOptions
import expo.modules.speechrecognition.SpeechRecognitionOptions
import java.io.FileInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers

/** Kinds 0 and 1: starting and ending a speech recognition session. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpeechKindsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Events are appended in emission order; a null body means the event had no payload.
     */
    private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    private val service = SpeechService(ReactApplicationContext(RuntimeEnvironment.getApplication())) { name, body ->
        events += name to body
        // The callback must return Unit, so the list append is followed by an explicit Unit.
        Unit
    }

    private fun names() = events.map { it.first }

    /**
     * Polls every 10 ms and fails with "timed out" after 5 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun recordedSessionStartsPipesAudioAndEndsWithTheRecording() {
        // Each read sleeps 2 ms and fills the buffer with the byte 7, so the recording grows
        // steadily and its samples can be recognized.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(2)
                data.fill(7, offset, offset + size)
                return size
            }
        })
        // With persist set, the recording is written into the temporary folder.
        val options = SpeechRecognitionOptions(lang = "de-DE", recordingOptions = RecordingOptions(persist = true, outputDirectory = tmp.root.path))
        SwitchRunnable(1, service, options).run()

        val recorder = service.audioRecorder
        val recognizer = service.speechRecognizer
        assertSame(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), recognizer)
        val intent = shadowOf(recognizer).lastRecognizerIntent
        assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The recognizer reads audio from the recorder's pipe descriptor, not from the microphone
        // itself.
        assertSame(recorder.source, intent.getParcelableExtra<ParcelFileDescriptor>(RecognizerIntent.EXTRA_AUDIO_SOURCE))
        assertTrue(recorder.isRecording)
        // The state stays STARTING until a result arrives.
        assertEquals(RecognitionState.STARTING, service.recognitionState)
        // Starting sends exactly one event, audiostart, which carries the output URI.
        assertEquals("audiostart" to recorder.outputUri, events.single().let { it.first to it.second!!["uri"] })
        // The recognizer's listener is the service: its results are sent and end the session.
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hallo")) }
        // Waiting for more than 1000 bytes makes sure some audio was recorded before the session
        // ends.
        waitFor { recorder.outputFile.length() > 1000 }
        shadowOf(recognizer).triggerOnResults(results)

        assertEquals(listOf("audiostart", "result", "audioend", "end"), names())
        assertEquals(listOf("hallo"), events[1].second!!["results"])
        // The audioend event carries the file URI and the recorder's end time.
        assertEquals(mapOf("uri" to "file://" + recorder.outputFile.absolutePath, "timestamp" to recorder.endTime), events[2].second)
        assertTrue(shadowOf(recognizer).isDestroyed)
        assertNull(service.speechRecognizer)
        assertNull(service.audioRecorder)
        assertEquals(RecognitionState.INACTIVE, service.recognitionState)
        // The RIFF header appears only once the file has been rewritten after recording stops,
        // hence the wait.
        waitFor { recorder.outputFile.readBytes().copyOfRange(0, 4).decodeToString() == "RIFF" }
        val wav = recorder.outputFile.readBytes()
        // After the 44-byte WAV header the first sample byte is the 7 written by the audio source.
        assertEquals(7.toByte(), wav[44])
        // Bytes 40 to 43 hold the data length in little-endian order, which is the file size minus
        // the 44-byte header.
        assertEquals(wav.size - 44, java.nio.ByteBuffer.wrap(wav, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int)
    }

    @Test
    fun audioFileIsStreamedToAnOnDeviceRecognizer() {
        // 10000 bytes counting up and wrapping every 256 make any reordering or loss visible.
        val audio = tmp.newFile("speech.pcm").apply { writeBytes(ByteArray(10000) { it.toByte() }) }
        val options = SpeechRecognitionOptions(requiresOnDeviceRecognition = true, audioSource = AudioSourceOptions("file://" + audio.path))
        SwitchRunnable(1, service, options).run()

        // Reflection reads the platform recognizer's delegate to confirm it was created for
        // on-device recognition.
        val delegate = ReflectionHelpers.getField<Any>(service.speechRecognizer, "mDelegate")
        assertTrue(ReflectionHelpers.getField<Boolean>(delegate, "mOnDevice"))
        val descriptor = service.fileStreamer.descriptor
        assertSame(descriptor, shadowOf(service.speechRecognizer).lastRecognizerIntent.getParcelableExtra<ParcelFileDescriptor>(RecognizerIntent.EXTRA_AUDIO_SOURCE))
        // No recorder is used for a file source, so audiostart carries no URI.
        assertNull(events.single().second!!["uri"])
        waitFor { descriptor.statSize == audio.length() }
        // The bytes read through the descriptor must match the source file exactly.
        assertArrayEquals(audio.readBytes(), FileInputStream(descriptor.fileDescriptor).readBytes())

        // Ending the session drops the streamer and closes its descriptor.
        SwitchRunnable(0, service, RecognitionState.INACTIVE).run()
        assertNull(service.fileStreamer)
        assertTrue(!descriptor.fileDescriptor.valid())
    }

    @Test
    fun namedServiceIsUsedAndAMissingOneFailsAsAudioCapture() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName("com.example.asr", "com.example.asr.Recognizer")
        // Registering a recognition service with the matching intent filter lets the package
        // lookup find it.
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        SwitchRunnable(1, service, SpeechRecognitionOptions(androidRecognitionServicePackage = "com.example.asr")).run()
        val delegate = ReflectionHelpers.getField<Any>(service.speechRecognizer, "mDelegate")
        assertEquals(component, ReflectionHelpers.getField(delegate, "mServiceComponent"))
        assertEquals(listOf("audiostart"), names())

        events.clear()
        // A package with no recognition service produces an error, then audioend and end, and no
        // recognizer is kept.
        SwitchRunnable(1, service, SpeechRecognitionOptions(androidRecognitionServicePackage = "com.example.none")).run()
        assertEquals(listOf("error", "audioend", "end"), names())
        assertEquals(mapOf("error" to "audio-capture", "message" to "No speech recognition service in com.example.none", "code" to -1), events[0].second)
        assertNull(service.speechRecognizer)
        assertEquals(RecognitionState.INACTIVE, service.recognitionState)
    }

    @Test
    fun endRunsEveryStepWhenCancelFails() {
        // Default options are enough to start a session with a recognizer.
        SwitchRunnable(1, service, SpeechRecognitionOptions()).run()
        val recognizer = service.speechRecognizer
        events.clear()
        // Off the main thread the recognizer refuses cancel; destroy and the rest still run.
        val end = Thread(SwitchRunnable(0, service, RecognitionState.INACTIVE))
        val before = System.currentTimeMillis()
        end.start()
        end.join()

        assertTrue(shadowOf(recognizer).isDestroyed)
        assertNull(service.speechRecognizer)
        assertEquals(listOf("audioend", "end"), names())
        assertNull(events[0].second!!["uri"])
        // The audioend timestamp is taken during the end, so it is no earlier than the time before
        // the thread started.
        assertTrue(events[0].second!!["timestamp"] as Long >= before)
        // The end event has no body.
        assertNull(events[1].second)
        assertEquals(RecognitionState.INACTIVE, service.recognitionState)
    }
}
