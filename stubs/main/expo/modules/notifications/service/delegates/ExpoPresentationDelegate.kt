// Stand-in for expo-notifications' ExpoPresentationDelegate: builds a notification from a request and posts it.
package expo.modules.notifications.service.delegates

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord
import expo.modules.notifications.service.interfaces.PresentationDelegate
import kotlinx.coroutines.runBlocking

open class ExpoPresentationDelegate(protected val context: Context) : PresentationDelegate {
  /** Posts the built notification under the request's identifier, unless [behavior] hides it. */
  override fun presentNotification(notification: Notification, behavior: NotificationBehaviorRecord?) {
    if (behavior?.shouldShowAlert == false) return
    val built = runBlocking { createNotification(notification, behavior) }
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notification.notificationRequest.identifier, 0, built)
  }

  /** A plain notification on the request's channel: title, text, the app's icon, and the body as `body` in extras. */
  protected open suspend fun createNotification(
    notification: Notification,
    notificationBehavior: NotificationBehaviorRecord?
  ): android.app.Notification {
    val request = notification.notificationRequest
    val channelId = request.channelId ?: fallbackChannel()
    return android.app.Notification.Builder(context, channelId)
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle(request.content.title)
      .setContentText(request.content.text)
      .setWhen(notification.date)
      .setShowWhen(true)
      .setAutoCancel(true)
      .also { builder -> request.content.body?.let { builder.extras.putString("body", it.toString()) } }
      .build()
  }

  private fun fallbackChannel(): String {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (manager.getNotificationChannel(FALLBACK_CHANNEL) == null) {
      manager.createNotificationChannel(NotificationChannel(FALLBACK_CHANNEL, "Miscellaneous", NotificationManager.IMPORTANCE_HIGH))
    }
    return FALLBACK_CHANNEL
  }

  private companion object {
    const val FALLBACK_CHANNEL = "expo_notifications_fallback_notification_channel"
  }
}
