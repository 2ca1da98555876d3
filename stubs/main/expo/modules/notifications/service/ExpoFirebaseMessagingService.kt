// Stand-in for expo-notifications' ExpoFirebaseMessagingService: turns a push into an Expo notification and presents it.
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationContent
import expo.modules.notifications.notifications.model.NotificationRequest
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/** Reads Expo's push data keys (`title`, `message`, `body` as JSON text, `channelId`) and presents the notification. */
open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data
    val body = try {
      data["body"]?.let(::JSONObject)
    } catch (e: JSONException) {
      null
    }
    val request = NotificationRequest(UUID.randomUUID().toString(), NotificationContent(data["title"], data["message"], body), data["channelId"])
    NotificationsService.present(this, Notification(request))
  }
}
