package unnamed

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

/**
 * A command for the playback loop: a chunk to play, or a control.
 */
sealed interface PcmCommand

/**
 * Mono PCM16 samples at [sampleRate].
 */
class PcmChunk(val data: ByteArray, val sampleRate: Int) : PcmCommand

/**
 * FLUSH drops what the track holds and plays on; STOP ends the loop and releases the track.
 */
enum class PcmControl : PcmCommand {
	FLUSH,
	STOP,
}

/**
 * The queue items the module puts; its STOP is the loop's [PcmControl.STOP].
 */
object PcmQueueItem {
	val STOP: PcmCommand = PcmControl.STOP
}

/**
 * Frames written to the track since it started or was flushed, and the format they play in.
 */
class FramePosition(@JvmField val frames: Int, @JvmField val config: AudioFormat)

/**
 * Plays PCM16 mono chunks from JS on a voice-communication [AudioTrack]. Its thread runs the
 * playback loop (TaskRunner kind 14) over [queue] until STOP, then releases the track. When the
 * track has played out everything written, [VoiceAudioModule.PLAYBACK_IDLE_EVENT] is sent.
 */
class PcmQueue(private val module: VoiceAudioModule) {
	@JvmField
	val items: LinkedBlockingQueue<PcmCommand> = LinkedBlockingQueue()

	/**
	 * The loop's name for [items].
	 */
	@JvmField
	val queue: BlockingQueue<PcmCommand> = items

	/**
	 * Set once STOP is queued; later chunks are not taken.
	 */
	@Volatile
	@JvmField
	var closed: Boolean = false

	@JvmField
	val audioTrack: AudioTrack = AudioTrack.Builder()
		.setAudioAttributes(
			AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.build(),
		)
		.setAudioFormat(
			AudioFormat.Builder()
				.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
				.setSampleRate(DEFAULT_SAMPLE_RATE)
				.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
				.build(),
		)
		.setTransferMode(AudioTrack.MODE_STREAM)
		.setBufferSizeInBytes(
			maxOf(
				AudioTrack.getMinBufferSize(DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
				DEFAULT_SAMPLE_RATE / 5 * BYTES_PER_FRAME,
			),
		)
		.build()

	@Volatile
	@JvmField
	var position: FramePosition = FramePosition(0, audioTrack.format)

	/**
	 * True once the track has played up to the last chunk written.
	 */
	@Volatile
	@JvmField
	var markerReached: Boolean = false

	init {
		audioTrack.setPlaybackPositionUpdateListener(
			object : AudioTrack.OnPlaybackPositionUpdateListener {
				override fun onMarkerReached(track: AudioTrack) {
					markerReached = true
					module.sendEvent(VoiceAudioModule.PLAYBACK_IDLE_EVENT, emptyMap())
				}

				override fun onPeriodicNotification(track: AudioTrack) = Unit
			},
			Handler(Looper.getMainLooper()),
		)
		audioTrack.play()
		Thread(TaskRunner(14, this), "VoiceAudioPlayback").start()
	}

	fun enqueue(bytes: ByteArray, sampleRate: Int) {
		if (!closed) {
			items.put(PcmChunk(bytes, sampleRate))
		}
	}

	/**
	 * Drops the queued chunks and has the loop flush the track.
	 */
	fun drainAndFlush() {
		items.clear()
		items.put(PcmControl.FLUSH)
	}

	/**
	 * Writes [chunk] to the track, blocking until it is taken, and moves the idle marker to its end.
	 * A chunk at another rate changes the track's playback rate first.
	 */
	fun write(chunk: PcmChunk) {
		if (chunk.sampleRate != position.config.sampleRate) {
			audioTrack.setPlaybackRate(chunk.sampleRate)
			position = FramePosition(
				position.frames,
				AudioFormat.Builder(position.config).setSampleRate(chunk.sampleRate).build(),
			)
		}
		val written = audioTrack.write(chunk.data, 0, chunk.data.size)
		if (written <= 0) return
		val frames = position.frames + written / BYTES_PER_FRAME
		position = FramePosition(frames, position.config)
		markerReached = false
		audioTrack.setNotificationMarkerPosition(frames)
	}

	companion object {
		const val DEFAULT_SAMPLE_RATE = 24000

		const val BYTES_PER_FRAME = 2
	}
}
