// Stand-in for expo-notifications' Notification, NotificationRequest and NotificationContent: a notification to present.
package expo.modules.notifications.notifications.model

import org.json.JSONObject

/** A request as it is presented at [date] (milliseconds). */
class Notification(val notificationRequest: NotificationRequest, val date: Long = System.currentTimeMillis())

/** What to show, under [identifier], on the Android channel [channelId] (the fallback channel when null). */
class NotificationRequest(val identifier: String, val content: NotificationContent, val channelId: String?)

/** The title, the text and the data object ([body]) of a notification. */
class NotificationContent(val title: String?, val text: String?, val body: JSONObject?)
