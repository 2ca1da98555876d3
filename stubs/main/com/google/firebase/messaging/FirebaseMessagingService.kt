// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service the messaging event starts for each push.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Started with [ACTION_MESSAGING_EVENT] carrying one push in its extras; hands it to [onMessageReceived]. */
open class FirebaseMessagingService : Service() {
  open fun onMessageReceived(remoteMessage: RemoteMessage) {}

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_MESSAGING_EVENT) onMessageReceived(RemoteMessage(intent.extras ?: android.os.Bundle()))
    stopSelf(startId)
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
  }
}
