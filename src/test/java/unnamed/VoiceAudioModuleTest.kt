/*
 * Calls the VoiceAudio module's functions from JavaScript and checks their effects on the
 * Robolectric audio manager, the foreground call service and the microphone and playback threads.
 * Everything the JavaScript side prints, module events included, goes into one synchronized list.
 * run slices out a single command's output without events, while events parses the JSON payload of
 * one event name from the whole list. Work finishing on other threads is awaited with waitFor,
 * which keeps draining js.idle() until a condition holds or ten seconds pass.
 */
package unnamed

import android.Manifest
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import android.util.Base64
import com.norverio.companion.device.AudioHardware
import com.norverio.javascript.JavaScript
import com.norverio.javascript.Json
import expo.modules.voiceaudio.LiveCallService
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack

/** VoiceAudio as JavaScript reaches it through the app's module list, on the phone's audio hardware. */
@RunWith(RobolectricTestRunner::class)
class VoiceAudioModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Synchronized because printed lines can arrive from the module's worker threads while a test
     * reads them.
     */
    private val lines = Collections.synchronizedList(mutableListOf<String>())
    private val js = JavaScript.boot(app) { lines += it }
    private val audio = app.getSystemService(AudioManager::class.java)!!
    private val started = "service LiveCallService started not-sticky"

    private fun call(function: String, vararg args: Any?) = js.call("VoiceAudio", function, args.toList())

    /** Runs a command line of the start; answers what it printed, events left out. */
    private fun run(line: String): List<String> {
        // Recording the size first returns only lines printed by this command, not earlier output.
        val from = lines.size
        js.run(line)
        return synchronized(lines) { lines.drop(from).filterNot { it.startsWith("event ") } }
    }

    /**
     * The payload is the JSON after the event name and a space; results keep the order in which
     * events were printed.
     */
    private fun events(name: String) =
        synchronized(lines) { lines.filter { it.startsWith("event VoiceAudio.$name ") } }
            .map { Json.parse(it.substringAfter("$name ")) as Map<*, *> }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!done()) {
            check(System.nanoTime() < deadline) { "Timed out" }
            Thread.sleep(5)
            // Idling on each pass lets queued JavaScript work, such as events posted from other
            // threads, reach the list before the next check.
            js.idle()
        }
    }

    /**
     * True once no live thread carries the name, which is how the mic and playback threads are
     * shown to have stopped.
     */
    private fun threadEnded(name: String) = Thread.getAllStackTraces().keys.none { it.name == name }

    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @Test
    fun callTakesFocusRoutesAndRunsTheServiceUntilEnded() {
        val system = shadowOf(audio)
        system.setAvailableCommunicationDevices(listOf(device(TYPE_BUILTIN_EARPIECE), device(TYPE_BUILTIN_SPEAKER)))
        // A refused focus request must make beginCall answer false, keep the normal mode and start
        // no service, which services reports as just ok.
        system.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        assertEquals(false, call("beginCall", true))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(listOf("ok"), run("services"))

        system.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        grant()
        assertEquals(true, call("beginCall", true))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // beginCall(true) routes to the speaker of the two available devices; setSpeaker(false)
        // then moves the route to the earpiece.
        assertEquals(TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
        call("setSpeaker", false)
        assertEquals(TYPE_BUILTIN_EARPIECE, audio.communicationDevice?.type)
        // A headset wins over the speaker choice as soon as it connects.
        system.addAvailableCommunicationDevice(device(TYPE_WIRED_HEADSET), true)
        // Idling lets the device-change callback run before the route is read.
        js.idle()
        assertEquals(TYPE_WIRED_HEADSET, audio.communicationDevice?.type)
        val shown = run("services")
        assertEquals(started, shown[0])
        assertTrue(shown[1].startsWith("notification ${LiveCallService.NOTIFICATION_ID} ") && "\"ongoing\":true" in shown[1])

        val focus = system.lastAudioFocusRequest
        // A transient loss reported through the registered listener must surface as exactly one
        // interrupted event.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(listOf(mapOf("reason" to "focusLoss")), events("interrupted"))

        call("endCall")
        // A second endCall must be harmless; afterwards mode, device, focus and service are all
        // released, and the request abandoned is the very one that was granted.
        call("endCall")
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertNull(audio.communicationDevice)
        assertSame(focus.audioFocusRequest, system.lastAbandonedAudioFocusRequest)
        assertEquals(listOf("service LiveCallService destroyed"), run("services"))
        assertFalse(LiveCallService.isStarted || LiveCallService.shouldRun)
    }

    @Test
    fun endCallActionStopsTheServiceThroughTheModule() {
        grant()
        call("beginCall", true)
        run("services")
        assertTrue(LiveCallService.isStarted && LiveCallService.shouldRun)
        // Tapping the notification's End call action goes through the module, so the service stops
        // and its stop callback is cleared without any endCall.
        run("tap End call")
        val ended = run("services")
        assertEquals(listOf(started, "service LiveCallService destroyed"), ended.filterNot { it.startsWith("notification") })
        assertNull(LiveCallService.stopCallback)
        assertFalse(LiveCallService.isStarted || LiveCallService.shouldRun)
    }

    @Test
    fun microphoneArrivesInTenthsOfASecondUntilDropped() {
        grant()
        // 3200 bytes is a tenth of a second at 16000 Hz with two bytes per sample, so 10600 bytes
        // give three whole chunks totalling 9600 bytes plus 1000 left over; the it % 251 pattern
        // makes any shifted or reordered chunk differ.
        val speech = ByteArray(3200 * 3 + 1000) { (it % 251).toByte() }
        AudioHardware.speak(speech)
        call("startPcm")
        waitFor { events("micPcm").size == 3 }
        val chunks = events("micPcm")
        assertTrue(chunks.all { (it["sampleRate"] as Number).toInt() == 16000 })
        // The three decoded chunks joined must equal the first 9600 bytes exactly; the 1000-byte
        // tail never forms a fourth event, as the count after dropMic also shows.
        assertArrayEquals(speech.copyOf(9600), chunks.map { Base64.decode(it["data"] as String, 0) }.reduce(ByteArray::plus))

        call("dropMic")
        // After dropMic, even two more whole chunks of sound must produce no event within 300 ms.
        AudioHardware.speak(ByteArray(6400))
        Thread.sleep(300)
        assertEquals(3, events("micPcm").size)
        call("stopPcm")
        assertTrue(threadEnded("VoiceAudioMic"))
    }

    @Test
    fun playbackWritesTheSamplesFlushesTheQueueAndReportsIdle() {
        grant()
        val written = ByteArrayOutputStream()
        val writing = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The listener signals when a write starts and then blocks until release, holding the
        // first chunk in the middle of being written.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
            writing.countDown()
            release.await()
            synchronized(written) { written.write(bytes) }
        }
        fun play(samples: ByteArray, rate: Int) = call("playPcm", Base64.encodeToString(samples, Base64.NO_WRAP), rate)
        val first = ByteArray(4800) { it.toByte() }
        val last = ByteArray(3200) { (-it).toByte() }
        call("startPcm")
        play(first, 24000)
        assertTrue(writing.await(10, TimeUnit.SECONDS))
        // Queued behind the chunk being written, these two are dropped by the flush.
        play(ByteArray(960), 24000)
        play(ByteArray(960), 24000)
        call("flushPcm")
        // Releasing only after flushPcm ensures the two queued chunks were still waiting when the
        // flush arrived.
        release.countDown()
        waitFor { events("playbackIdle").size == 1 }
        // A chunk at a different rate after the idle event must still play, and the output must
        // hold only the first and last samples.
        play(last, 16000)
        waitFor { events("playbackIdle").size == 2 }
        assertArrayEquals(first + last, synchronized(written) { written.toByteArray() })

        call("stopPcm")
        waitFor { threadEnded("VoiceAudioPlayback") }
    }

    @Test
    fun callKeepsRunningInTheBackgroundAndDictationFollowsTheLocale() {
        assertEquals(true, call("keepsCallInBackground"))
        RuntimeEnvironment.setQualifiers("fr-rCA")
        // The dictation language follows the configured locale, turned from the fr-rCA resource
        // qualifier into the fr-CA tag.
        assertEquals("fr-CA", call("legacyDictationLanguage"))
    }
}
