package com.norverio.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.norverio.companion.MainApplication

/**
 * Foreground service that keeps the process and the React runtime alive while
 * Always On is enabled.
 *
 * The service promotes itself to the foreground with an ongoing, silent notification
 * that opens the app. It returns START_STICKY, so the system restarts it after the
 * process is killed.
 */
class AlwaysOnService : Service() {
  companion object {
    const val CHANNEL_ID = "always_on_status"
    const val NOTIFICATION_ID = 1

    /**
     * startForegroundService obliges the service to call startForeground soon after, which
     * onStartCommand does. True only means the request was accepted.
     */
    fun start(context: Context): Boolean = try {
      context.startForegroundService(Intent(context, AlwaysOnService::class.java))
      true
    } catch (error: RuntimeException) {
      // The framework refused this foreground-service start; the caller gets false.
      false
    }

    fun stop(context: Context) {
      try {
        context.stopService(Intent(context, AlwaysOnService::class.java))
      } catch (error: RuntimeException) {
        // Best-effort teardown.
      }
    }

    fun ensureChannel(context: Context) {
      val manager = context.getSystemService(NotificationManager::class.java) ?: return
      // Created once; later onCreate calls return here without rebuilding the channel.
      if (manager.getNotificationChannel(CHANNEL_ID) != null) return
      // IMPORTANCE_LOW: a visible, silent notification — no sound, no heads-up.
      val channel = NotificationChannel(
        CHANNEL_ID,
        context.getString(R.string.mausbot_always_on_channel),
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = context.getString(R.string.mausbot_always_on_channel_description)
        setShowBadge(false)
      }
      manager.createNotificationChannel(channel)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // onCreate runs before onStartCommand, so the channel exists when the notification is posted
    // to it.
    ensureChannel(this)
    BackgroundCoordinator.install(this)
  }

  override fun onDestroy() {
    // Only a true-to-false change notifies the coordinator, so a service whose foreground start
    // failed never reports a stop.
    val wasRunning = AlwaysOnState.active
    AlwaysOnState.active = false
    if (wasRunning) BackgroundCoordinator.onAlwaysOnStopped()
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    try {
      val notification = buildNotification()
      val type = foregroundTypeForAndroidVersion()
      when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
          ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        }
        // From Q on, the connected-device type is passed; older versions take the untyped call.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
          ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        }
        else -> {
          startForeground(NOTIFICATION_ID, notification)
        }
      }
    } catch (error: RuntimeException) {
      // The foreground start was refused; do not keep a service without its notification.
      stopSelf()
      return START_NOT_STICKY
    }
    // Set only after a successful foreground start; a repeated start command does not announce
    // Always On again.
    val wasRunning = AlwaysOnState.active
    AlwaysOnState.active = true
    if (!wasRunning) BackgroundCoordinator.onAlwaysOnStarted()
    startReactNative()
    // A sticky restart delivers a null intent, which this method does not read.
    return START_STICKY
  }

  private fun startReactNative() {
    try {
      val application = application as? MainApplication ?: return
      application.reactHost?.start()
    } catch (error: RuntimeException) {
      // Starting the React host here is best-effort.
    }
  }

  private fun buildNotification(): Notification {
    // The launch intent can be null; the notification then has no tap action.
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    val contentIntent = launch?.let {
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
      PendingIntent.getActivity(
        this,
        0,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_maus_mark)
      .setContentTitle(getString(R.string.mausbot_always_on_notification_title))
      .setContentText(getString(R.string.mausbot_always_on_notification_text))
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOngoing(true)
      .setSilent(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .apply { if (contentIntent != null) setContentIntent(contentIntent) }
      .build()
  }

  private fun foregroundTypeForAndroidVersion(): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
    } else {
      0
    }
  }
}
