package unnamed

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.core.content.ContextCompat
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.voiceaudio.LiveCallService

/**
 * Expo module that controls Android's communication-mode audio routing for a live call,
 * runs the live-call foreground service and drives the PCM mic capture / playback workers.
 *
 * - `beginCall(speaker)` — requests audio focus for voice communication, switches the
 *   [AudioManager] mode to [AudioManager.MODE_IN_COMMUNICATION], routes audio to the
 *   preferred communication device and starts [LiveCallService] when RECORD_AUDIO is
 *   granted. Returns `false` when audio focus is not granted.
 *
 * - `setSpeaker(on)` — re-applies the routing decision mid-call.
 *
 * - `endCall()` — reverses [beginCall]: stops the service, clears the communication
 *   device, restores [AudioManager.MODE_NORMAL] and abandons the audio focus request.
 *
 * - `startPcm` / `playPcm` / `flushPcm` / `dropMic` / `stopPcm` — drive the mic capture
 *   worker and the playback queue. Mic chunks are emitted via the `micPcm` event.
 */
class VoiceAudioModule : Module() {
	/**
	 * The single focus request held for the lifetime of one call.
	 */
	private var focusRequest: AudioFocusRequest? = null

	private var speakerPreferred: Boolean = true

	private var callActive: Boolean = false

	private val audioManager: AudioManager
		get() = requireReactContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager

	/**
	 * Attributes of the call's audio focus request: voice communication speech.
	 */
	private val audioAttributes: AudioAttributes = AudioAttributes.Builder()
		.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
		.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
		.build()

	// --- PCM bridge -----------------------------------------------------------
	//
	// The mic capture worker and the playback queue. Both are torn down by
	// [releaseRecorders].
	@Volatile
	private var micRecorder: MicRecorder? = null

	@Volatile
	private var pcmQueue: PcmQueue? = null

	/**
	 * On loss of audio focus the PCM workers are stopped and JS is told through
	 * [CALL_INTERRUPTED_EVENT].
	 */
	private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
		when (focusChange) {
			// Transient losses and ducking also stop the PCM workers, but the mode, the route and
			// the focus request stay in place until endCall.
			AudioManager.AUDIOFOCUS_LOSS,
			AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
			AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
			-> {
				releaseRecorders()
				sendEvent(CALL_INTERRUPTED_EVENT, mapOf("reason" to "focusLoss"))
			}
			else -> Unit
		}
	}

	/**
	 * Re-applies the call route whenever an audio device is added or removed.
	 */
	private val deviceCallback = object : AudioDeviceCallback() {
		override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
			applyCommunicationRoute()
		}

		override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
			applyCommunicationRoute()
		}
	}

	/**
	 * Stops the mic worker (waiting for its thread unless called from it) and ends
	 * playback by replacing the queued items with a stop marker.
	 */
	private fun releaseRecorders() {
		micRecorder?.let { recorder ->
			recorder.running = false
			// Errors from stop are swallowed so that the join and the queue teardown still run.
			try {
				recorder.audioRecord.stop()
			} catch (ignored: Throwable) {
			}
			// A thread cannot join itself, so the join is skipped when teardown runs on the
			// recorder's own thread, for example from a focus loss raised there.
			if (Thread.currentThread() !== recorder.thread) {
				try {
					recorder.thread.join()
				} catch (ignored: Throwable) {
				}
			}
		}
		micRecorder = null
		// Pending audio is cleared before STOP is put, so STOP is the only item left and the
		// consumer reaches it next.
		pcmQueue?.let { queue ->
			queue.items.clear()
			queue.closed = true
			queue.items.put(PcmQueueItem.STOP)
		}
		pcmQueue = null
	}

	private fun requireReactContext(): Context =
		appContext.reactContext ?: throw Exceptions.ReactContextLost()

	override fun definition() = ModuleDefinition {
		Name("VoiceAudio")

		Events(
			CALL_INTERRUPTED_EVENT,
			MIC_PCM_EVENT,
			PLAYBACK_IDLE_EVENT,
		)

		/**
		 * Seize call audio routing. Returns whether audio focus was granted.
		 */
		AsyncFunction("beginCall") { speakerPreferred: Boolean ->
			val request = AudioFocusRequest
				.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(audioAttributes)
				.setOnAudioFocusChangeListener(focusChangeListener)
				.build()
			// A refused request returns before any state changes, so there is nothing to undo.
			when (audioManager.requestAudioFocus(request)) {
				AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> Unit
				else -> return@AsyncFunction false
			}
			// Only a granted request is stored, so endCall abandons exactly the request that holds
			// focus.
			focusRequest = request
			audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
			this@VoiceAudioModule.speakerPreferred = speakerPreferred
			// This must be set before routing, because applyCommunicationRoute does nothing while
			// callActive is false.
			callActive = true
			applyCommunicationRoute()
			// Device callbacks arrive on the main looper, the same thread these MAIN-queue
			// functions use to change speakerPreferred and callActive.
			audioManager.registerAudioDeviceCallback(
				deviceCallback,
				Handler(Looper.getMainLooper()),
			)
			// The foreground service is only started when RECORD_AUDIO is granted.
			LiveCallService.stopCallback = { stopLiveCallShell() }
			val context = requireReactContext()
			val canStartForeground = ContextCompat.checkSelfPermission(
				context,
				Manifest.permission.RECORD_AUDIO,
			) == PackageManager.PERMISSION_GRANTED
			if (canStartForeground) {
				try {
					context.startForegroundService(Intent(context, LiveCallService::class.java))
					// This is reached only when startForegroundService did not throw.
					LiveCallService.shouldRun = true
				} catch (ignored: RuntimeException) {
					// The system refused to start the service; the call goes on without it.
				}
			}
			true
		}.runOnQueue(Queues.MAIN)

		/**
		 * Switch which communication device the call audio is routed to.
		 */
		AsyncFunction("setSpeaker") { speaker: Boolean ->
			speakerPreferred = speaker
			applyCommunicationRoute()
		}.runOnQueue(Queues.MAIN)

		/**
		 * Abandon audio focus and restore [AudioManager.MODE_NORMAL]. Idempotent.
		 */
		AsyncFunction("endCall") {
			releaseRecorders()
			// Workers are released even when the context is lost; in that case routing and focus
			// are left untouched.
			val context = appContext.reactContext ?: return@AsyncFunction
			val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
				?: return@AsyncFunction
			// After a first endCall this block is skipped and focusRequest is already null, so a
			// repeated call only repeats the worker release.
			if (callActive) {
				stopLiveCallShell()
				manager.unregisterAudioDeviceCallback(deviceCallback)
				callActive = false
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					manager.clearCommunicationDevice()
				}
				// This runs on every API level, so any earlier legacy speakerphone setting is also
				// reset.
				manager.isSpeakerphoneOn = false
				manager.mode = AudioManager.MODE_NORMAL
			}
			focusRequest?.let { manager.abandonAudioFocusRequest(it) }
			focusRequest = null
		}.runOnQueue(Queues.MAIN)

		/**
		 * Whether the call keeps running while the app is in the background.
		 */
		Function("keepsCallInBackground") {
			true
		}

		Function("legacyDictationLanguage") {
			// The first entry of the device locale list is used.
			requireReactContext().resources.configuration.locales[0].toLanguageTag()
		}

		/**
		 * Start the mic capture worker and the playback queue, replacing any running ones.
		 */
		AsyncFunction("startPcm") {
			// Releasing first joins any earlier recorder thread before the new one starts.
			releaseRecorders()
			pcmQueue = PcmQueue(this@VoiceAudioModule)
			val recorder = MicRecorder(this@VoiceAudioModule)
			micRecorder = recorder
			recorder.thread.start()
		}.runOnQueue(Queues.MAIN)

		/**
		 * Enqueue a base64-encoded PCM buffer for playback.
		 */
		Function("playPcm") { base64: String, sampleRate: Int ->
			pcmQueue?.enqueue(Base64.decode(base64, Base64.DEFAULT), sampleRate)
		}

		/**
		 * Drop the queued playback chunks.
		 */
		Function("flushPcm") {
			pcmQueue?.drainAndFlush()
		}

		/**
		 * Stop delivering further mic chunks to JS.
		 */
		Function("dropMic") {
			micRecorder?.markConsumerDisconnected()
		}

		/**
		 * Stop both PCM directions. Safe to call multiple times.
		 */
		AsyncFunction("stopPcm") {
			releaseRecorders()
		}.runOnQueue(Queues.MAIN)

		/**
		 * Unregister the device callback and abandon focus when the module is destroyed.
		 * Same idempotency as [endCall].
		 */
		OnDestroy {
			// This teardown mirrors endCall step for step; both must change together.
			releaseRecorders()
			val context = appContext.reactContext ?: return@OnDestroy
			val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
				?: return@OnDestroy
			if (callActive) {
				stopLiveCallShell()
				manager.unregisterAudioDeviceCallback(deviceCallback)
				callActive = false
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					manager.clearCommunicationDevice()
				}
				manager.isSpeakerphoneOn = false
				manager.mode = AudioManager.MODE_NORMAL
			}
			focusRequest?.let { manager.abandonAudioFocusRequest(it) }
			focusRequest = null
		}
	}

	private fun applyCommunicationRoute() {
		// Device changes and setSpeaker outside a call leave routing untouched.
		if (!callActive) return
		val manager = audioManager
		// API 31+ path: route to the first preferred device type that is available,
		// otherwise to the built-in speaker or earpiece as requested. The route is
		// cleared when no matching device is available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			val devices = manager.availableCommunicationDevices
			// Device types are collected into a set for the membership tests below.
			val available = devices.map { it.type }.toMutableSet()
			// Any available candidate type wins over speakerPreferred; the speaker flag decides
			// only when no candidate is present.
			val preferredType = CALL_COMMUNICATION_CANDIDATES.firstOrNull { it in available }
				?: if (speakerPreferred) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER.takeIf { it in available }
				else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE.takeIf { it in available }
			// A null preferredType matches no device, so the route is cleared.
			val device = devices.find { preferredType != null && it.type == preferredType }
			if (device != null) {
				manager.setCommunicationDevice(device)
			} else {
				manager.clearCommunicationDevice()
			}
			return
		}
		// Legacy path: only the speakerphone switch is available. It is turned on when the
		// speaker is preferred and no non-speaker output device is connected.
		val hasNonSpeakerCommunicationDevice = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
			.any { it.type in CALL_NON_SPEAKER_COMMUNICATION_TYPES }
		// For example, with the speaker preferred and one output of a
		// CALL_NON_SPEAKER_COMMUNICATION_TYPES type connected, the speakerphone stays off.
		val useSpeaker = if (speakerPreferred) {
			!hasNonSpeakerCommunicationDevice
		} else {
			false
		}
		@Suppress("DEPRECATION")
		manager.isSpeakerphoneOn = useSpeaker
	}

	private fun stopLiveCallShell() {
		LiveCallService.stopCallback = null
		LiveCallService.shouldRun = false
		// A stop is sent only when the service is flagged as started. The flag is reset first, so
		// a refused stop is not retried.
		if (!LiveCallService.isStarted) return
		LiveCallService.isStarted = false
		try {
			requireReactContext().stopService(Intent(requireReactContext(), LiveCallService::class.java))
		} catch (ignored: RuntimeException) {
			// Service already gone / system refused stop.
		}
	}

	companion object {
		/**
		 * Event sent when audio focus is lost during a call.
		 */
		const val CALL_INTERRUPTED_EVENT = "interrupted"

		/**
		 * Event carrying mic PCM data to JS.
		 */
		const val MIC_PCM_EVENT = "micPcm"

		/**
		 * Event sent when playback has gone idle.
		 */
		const val PLAYBACK_IDLE_EVENT = "playbackIdle"
	}
}
