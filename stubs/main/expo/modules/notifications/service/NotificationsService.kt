// Stand-in for expo-notifications' NotificationsService: the receiver of notification events that presents notifications.
package expo.modules.notifications.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationContent
import expo.modules.notifications.notifications.model.NotificationRequest
import expo.modules.notifications.service.delegates.ExpoPresentationDelegate
import expo.modules.notifications.service.interfaces.PresentationDelegate
import org.json.JSONObject

/** Presents the notification a [NOTIFICATION_EVENT_ACTION] intent carries through [getPresentationDelegate]. */
open class NotificationsService : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != NOTIFICATION_EVENT_ACTION) return
    val request = NotificationRequest(
      intent.getStringExtra("identifier") ?: return,
      NotificationContent(intent.getStringExtra("title"), intent.getStringExtra("text"), intent.getStringExtra("body")?.let(::JSONObject)),
      intent.getStringExtra("channelId")
    )
    getPresentationDelegate(context).presentNotification(Notification(request, intent.getLongExtra("date", System.currentTimeMillis())), null)
  }

  protected open fun getPresentationDelegate(context: Context): PresentationDelegate = ExpoPresentationDelegate(context)

  companion object {
    const val NOTIFICATION_EVENT_ACTION = "expo.modules.notifications.NOTIFICATION_EVENT"

    /** Sends [notification] to the first receiver in the app that takes notification events; false when none does. */
    fun present(context: Context, notification: Notification): Boolean {
      val request = notification.notificationRequest
      val intent = Intent(NOTIFICATION_EVENT_ACTION).setPackage(context.packageName)
        .putExtra("identifier", request.identifier)
        .putExtra("title", request.content.title)
        .putExtra("text", request.content.text)
        .putExtra("body", request.content.body?.toString())
        .putExtra("channelId", request.channelId)
        .putExtra("date", notification.date)
      val receiver = context.packageManager.queryBroadcastReceivers(intent, 0).firstOrNull()?.activityInfo ?: return false
      // This stub creates the receiver itself and calls onReceive on the calling thread.
      // Expo-notifications sets the receiver as the intent's component and sends the intent with
      // sendBroadcast, so the receiver runs later, on the main thread.
      val instance = Class.forName(receiver.name).getDeclaredConstructor().newInstance() as BroadcastReceiver
      instance.onReceive(context, intent.setClassName(context, receiver.name))
      return true
    }
  }
}
