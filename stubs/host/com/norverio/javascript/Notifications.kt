// Stand-in for the system's part in notifications: delivers pushes and Expo notification events, and reads what the device shows.
package com.norverio.javascript

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.norverio.botactivity.BotPictures
import expo.modules.kotlin.exception.CodedException
import expo.modules.notifications.notifications.model.NotificationContent
import expo.modules.notifications.notifications.model.NotificationRequest
import expo.modules.notifications.service.NotificationsService
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import expo.modules.notifications.notifications.model.Notification as ExpoNotification

object Notifications {
  /** `push {data}`: one push with [data] (string values) to the service the manifest names for the messaging event. */
  fun push(js: JavaScript, data: Map<String, Any?>) {
    val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(js.app.packageName)
    // A non-string value goes in as its JSON text, whereas a real FCM data message carries only
    // string values, so the service still sees only strings.
    data.forEach { (key, value) -> intent.putExtra(key, value as? String ?: Json.write(value)) }
    val service = js.app.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo
      ?: throw CodedException("ERR_NO_SERVICE", "No service takes the messaging event", null)
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(service.name) as Class<FirebaseMessagingService>
    Robolectric.buildService(type, intent).create().startCommand(0, 1).destroy()
    list(js)
  }

  /** `notify {identifier, channelId, title, text, body}`: an Expo notification request, presented through the notifications service. */
  fun notify(js: JavaScript, request: Map<String, Any?>) {
    val identifier = request["identifier"] as? String ?: UUID.randomUUID().toString()
    val content = NotificationContent(
      request["title"] as? String,
      request["text"] as? String,
      (request["body"] as? Map<*, *>)?.let { JSONObject(Json.write(it)) },
    )
    val notification = ExpoNotification(NotificationRequest(identifier, content, request["channelId"] as? String))
    if (!NotificationsService.present(js.app, notification)) {
      throw CodedException("ERR_NO_RECEIVER", "No receiver takes notification events", null)
    }
    val posted = manager(js).activeNotifications.firstOrNull { it.tag == identifier }
    js.print("notification " + Json.write(posted?.let { describe(js, it.tag, it.id, it.notification) }))
  }

  /** `picture botId`: JavaScript stores the bot's picture (a 96 px PNG) where message notifications read it. */
  fun picture(js: JavaScript, botId: String) {
    val file = File(js.app.filesDir, BotPictures.path(botId)).apply { parentFile!!.mkdirs() }
    // Whatever the bot, the picture is the same one-colour 96 px square; the bot's id only chooses
    // the file it is written to.
    val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { color = Color(0x3F51B5); fillRect(0, 0, 96, 96) } }
    ImageIO.write(image, "png", file)
    js.print("ok")
  }

  /** `notifications`: every notification the app shows. */
  fun list(js: JavaScript) {
    js.print("notifications " + Json.write(manager(js).activeNotifications.map { describe(js, it.tag, it.id, it.notification) }))
  }

  private fun manager(js: JavaScript) = js.app.getSystemService(NotificationManager::class.java)!!

  private fun describe(js: JavaScript, tag: String?, id: Int, n: Notification): Map<String, Any?> {
    val style = (Notification.Builder.recoverBuilder(js.app, n).style as? Notification.MessagingStyle)?.let { messaging ->
      mapOf(
        "conversationTitle" to messaging.conversationTitle?.toString(),
        "messages" to messaging.messages.map {
          mapOf("text" to it.text?.toString(), "at" to it.timestamp, "sender" to it.senderPerson?.let { p ->
            mapOf("key" to p.key, "name" to p.name?.toString(), "icon" to (p.icon != null))
          })
        },
      )
    }
    return linkedMapOf(
      "tag" to tag, "id" to id, "channel" to n.channelId,
      "title" to n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
      "text" to n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
      "when" to n.`when`, "chronometer" to n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER),
      "ongoing" to (n.flags and Notification.FLAG_ONGOING_EVENT != 0), "category" to n.category,
      "timeoutAfter" to n.timeoutAfter, "opens" to n.contentIntent?.let { shadowOf(it).savedIntent.dataString },
      "messagingStyle" to style,
    )
  }
}
