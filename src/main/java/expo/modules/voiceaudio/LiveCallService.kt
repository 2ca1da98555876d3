package expo.modules.voiceaudio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground service of type microphone that keeps a live call recording while the app is in the
 * background. It shows an ongoing, silent notification that opens the app, with an "End call"
 * action that ends the call through [stopCallback].
 *
 * The call's module sets [stopCallback] and [shouldRun] and stops the service itself; the service
 * reports whether it reached the foreground through [isStarted].
 */
class LiveCallService : Service() {
	override fun onBind(intent: Intent?): IBinder? = null

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		if (intent?.action == ACTION_STOP) {
			endCall()
			return START_NOT_STICKY
		}
		val notification = buildNotification()
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
			} else {
				startForeground(NOTIFICATION_ID, notification)
			}
		} catch (refused: RuntimeException) {
			// The system refused the foreground start; the call goes on without the service.
			stopSelf()
			return START_NOT_STICKY
		}
		isStarted = true
		// endCall ran before the service came up: it stops right after the foreground start.
		if (!shouldRun) {
			stopSelf()
		}
		// A call is never resumed by a restart of the service.
		return START_NOT_STICKY
	}

	override fun onTaskRemoved(rootIntent: Intent?) {
		endCall()
	}

	override fun onDestroy() {
		isStarted = false
		super.onDestroy()
	}

	/**
	 * Hands the end of the call to the module, which stops this service; without a module the
	 * service stops itself.
	 */
	private fun endCall() {
		val callback = stopCallback
		if (callback != null) {
			callback()
		} else {
			stopSelf()
		}
	}

	private fun buildNotification(): android.app.Notification {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
			if (manager.getNotificationChannel(CHANNEL_ID) == null) {
				manager.createNotificationChannel(
					NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW).apply {
						description = CHANNEL_DESCRIPTION
						setSound(null, null)
					},
				)
			}
		}
		val endCall = PendingIntent.getService(
			this,
			0,
			Intent(this, LiveCallService::class.java).setAction(ACTION_STOP),
			PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
		)
		val builder = NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(applicationInfo.icon)
			.setContentTitle(NOTIFICATION_TITLE)
			.setContentText(NOTIFICATION_TEXT)
			.setCategory(NotificationCompat.CATEGORY_CALL)
			.setOngoing(true)
			.setSilent(true)
			.addAction(0, END_CALL_ACTION, endCall)
		packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE))
		}
		return builder.build()
	}

	companion object {
		const val ACTION_STOP = "expo.modules.voiceaudio.action.END_CALL"

		const val CHANNEL_ID = "live_call"
		const val NOTIFICATION_ID = 4107

		private const val CHANNEL_NAME = "Live call"
		private const val CHANNEL_DESCRIPTION = "Shown while a call keeps the microphone on"
		private const val NOTIFICATION_TITLE = "Call in progress"
		private const val NOTIFICATION_TEXT = "The microphone is on for your call"
		private const val END_CALL_ACTION = "End call"

		/**
		 * Ends the call when the notification's action or the removal of the app's task asks to.
		 */
		@Volatile
		var stopCallback: (() -> Unit)? = null

		/**
		 * False once the call has ended, so a service that comes up late stops at once.
		 */
		@Volatile
		var shouldRun: Boolean = false

		/**
		 * True while the service runs in the foreground.
		 */
		@Volatile
		var isStarted: Boolean = false
	}
}
