package unnamed

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Base64

/**
 * Records the microphone for a call as 16 kHz mono PCM16 and sends it to JS in 100 ms chunks
 * through [VoiceAudioModule.MIC_PCM_EVENT] (`{data: <base64>, sampleRate: 16000}`).
 *
 * Recording starts on construction; [thread] runs the read loop (TaskRunner kind 13) once started,
 * and the loop releases [effects] and [audioRecord] when it ends. The module stops it by clearing
 * [running] and stopping the record.
 */
class MicRecorder(private val module: VoiceAudioModule) {
	@Volatile
	@JvmField
	var running: Boolean = false

	/**
	 * Set to drop the chunk being filled; the loop clears it.
	 */
	@Volatile
	@JvmField
	var resetRequested: Boolean = false

	@Volatile
	private var consumerConnected: Boolean = true

	@JvmField
	val audioRecord: AudioRecord = AudioRecord(
		MediaRecorder.AudioSource.VOICE_COMMUNICATION,
		SAMPLE_RATE,
		AudioFormat.CHANNEL_IN_MONO,
		AudioFormat.ENCODING_PCM_16BIT,
		maxOf(
			AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
			CHUNK_BYTES * 2,
		),
	)

	/**
	 * Echo cancelling, noise suppression and gain control on the record's session, where the
	 * device has them.
	 */
	@JvmField
	val effects: List<AudioEffect>

	/**
	 * Receives each full chunk in the loop's buffer, which is reused, so it is encoded at once.
	 */
	@JvmField
	val onChunk: (ByteArray) -> Unit = { chunk ->
		if (consumerConnected) {
			module.sendEvent(
				VoiceAudioModule.MIC_PCM_EVENT,
				mapOf("data" to Base64.encodeToString(chunk, Base64.NO_WRAP), "sampleRate" to SAMPLE_RATE),
			)
		}
	}

	val thread: Thread

	init {
		// Without RECORD_AUDIO, or with the microphone taken, the record is left uninitialized.
		if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release()
			throw IllegalStateException("The microphone could not be opened (is RECORD_AUDIO granted?)")
		}
		val session = audioRecord.audioSessionId
		effects = listOfNotNull(
			if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(session) else null,
			if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(session) else null,
			if (AutomaticGainControl.isAvailable()) AutomaticGainControl.create(session) else null,
		)
		effects.forEach { it.enabled = true }
		audioRecord.startRecording()
		running = true
		thread = Thread(TaskRunner(13, this), "VoiceAudioMic")
	}

	/**
	 * Stops sending chunks to JS; the chunk being filled is dropped.
	 */
	fun markConsumerDisconnected() {
		consumerConnected = false
		resetRequested = true
	}

	companion object {
		const val SAMPLE_RATE = 16000

		/**
		 * 100 ms of 16 kHz mono PCM16, the size of the loop's chunks.
		 */
		const val CHUNK_BYTES = 3200
	}
}
