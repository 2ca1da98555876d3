/*
 * Runs the BotActivity module the way the app reaches it: calls go through the JavaScript
 * harness's module list, and pushes and Expo notification events go in through the harness's
 * Notifications helper. Four tests cover storing the configure switches, posting one ongoing
 * status notification per bot that opens its chat, clearing only activity notifications, and
 * routing pushes. A fifth test restyles bot-message notifications as conversations while other
 * channels stay plain. Notifications are looked up through the Robolectric NotificationManager
 * shadow by BotActivityState's tag and per-bot id.
 */
package com.norverio.botactivity

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.norverio.companion.MainActivity
import com.norverio.javascript.JavaScript
import com.norverio.javascript.Notifications
import expo.modules.notifications.notifications.model.NotificationContent
import expo.modules.notifications.notifications.model.NotificationRequest
import expo.modules.notifications.service.NotificationsService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import expo.modules.notifications.notifications.model.Notification as ExpoNotification

/** Each job as the app joins it: the BotActivity module from the app's module list, pushes and notification events through the manifest. */
@RunWith(RobolectricTestRunner::class)
class BotActivityJobsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = JavaScript.boot(app) {}
  private val manager = app.getSystemService(NotificationManager::class.java)!!
  /**
   * A real clock reading, because the posted notification's when and timeout are compared against
   * values derived from it.
   */
  private val now = System.currentTimeMillis()

  private fun call(function: String, vararg args: Any?) = js.call("BotActivity", function, args.toList())

  /**
   * since gets a fractional part, as a JavaScript number would have. The posted when is checked
   * below as now - 1000, so the fraction must be dropped.
   */
  private fun record(botId: String, kind: String = "working", link: String = "openmausbot://chat/room-1", headline: String = "Building") =
    mapOf("botId" to botId, "botName" to "Ada", "kind" to kind, "headline" to headline, "since" to (now - 1000) + 0.9, "link" to link)

  /**
   * Activity notifications share one tag and use an id derived from the bot id, so this finds
   * exactly one bot's notification or null.
   */
  private fun shown(botId: String) = shadowOf(manager).getNotification(BotActivityState.TAG, BotActivityState.notificationId(botId))

  private fun push(vararg data: Pair<String, String>) = Notifications.push(js, mapOf(*data))

  @Test
  fun configureStoresTheSwitchesAndTurningOffClears() {
    // Arguments are enabled, needsYou and working. They are stored under those keys in the
    // omb-bot-activity preferences.
    call("configure", true, true, false)
    val prefs = app.getSharedPreferences("omb-bot-activity", Context.MODE_PRIVATE)
    assertEquals(mapOf("enabled" to true, "needsYou" to true, "working" to false), prefs.all)
    assertEquals(true, call("show", record("b1", kind = "needsYou")))
    // Turning the master switch off removes what was shown. A later show still returns true but
    // posts nothing.
    call("configure", false, true, true)
    assertNull(shown("b1"))
    assertEquals(true, call("show", record("b1", kind = "needsYou")))
    assertNull(shown("b1"))
  }

  @Test
  fun showPostsOneOngoingSilentNotificationPerBotOpeningItsChat() {
    call("configure", true, true, true)
    assertEquals(true, call("show", record("b1")))
    val n = shown("b1")!!
    assertEquals("bot_activity", n.channelId)
    assertEquals("Bot activity", manager.getNotificationChannel("bot_activity").name)
    assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("bot_activity").importance)
    assertEquals("Building", n.extras.getString(Notification.EXTRA_TITLE))
    // when is taken from since with the fraction dropped, and the chronometer counts up from it.
    assertEquals(now - 1000, n.`when`)
    assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0 && n.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
    assertEquals(Notification.CATEGORY_STATUS, n.category)
    // The timeout is counted from the record's stamp, so a window one minute wide below
    // WORKING_LIFETIME_MS allows for the time elapsed while the test runs.
    assertTrue(n.timeoutAfter in BotActivityState.WORKING_LIFETIME_MS - 60_000..BotActivityState.WORKING_LIFETIME_MS)
    // The content intent carries the record's link as data and resolves to MainActivity through
    // the manifest.
    val open = shadowOf(n.contentIntent).savedIntent
    assertEquals("openmausbot://chat/room-1", open.dataString)
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(open, 0)!!.activityInfo.name)

    // Rejected in turn: a bot id with a space, a capitalised kind, a link outside the app's
    // scheme, and a blank headline. Each returns false.
    for (bad in listOf(record("b 2"), record("b2", kind = "Working"), record("b2", link = "https://chat/room-1"), record("b2", headline = " "))) {
      assertEquals(false, call("show", bad))
    }
    // Only b1's notification was ever posted.
    assertEquals(1, shadowOf(manager).allNotifications.size)
  }

  @Test
  fun clearAndClearAllCancelOnlyActivityNotifications() {
    call("configure", true, true, true)
    call("show", record("b1"))
    call("show", record("b2"))
    // A notification under a foreign tag has to survive both clear and clearAll.
    manager.notify("other", 1, Notification.Builder(app, "other").setSmallIcon(app.applicationInfo.icon).build())
    call("clear", "b1")
    assertNull(shown("b1"))
    assertTrue(shown("b2") != null)
    call("clearAll")
    assertEquals(listOf("other"), manager.activeNotifications.map { it.tag })
  }

  @Test
  fun activityPushesFollowTheRulesAndOtherPushesGoToExpo() {
    call("configure", true, true, true)
    // A valid activity push. The openmausbot-dev scheme is one of the accepted link schemes.
    val activity = arrayOf(
      "omb_kind" to "activity", "event" to "start", "bot_id" to "b1", "kind" to "needsYou",
      "headline" to "Needs an answer", "link" to "openmausbot-dev://chat/r", "sent_at" to now.toString()
    )
    push(*activity)
    assertEquals("Needs an answer", shown("b1")!!.extras.getString(Notification.EXTRA_TITLE))
    // Later pairs replace earlier keys in the map, so this is an end event stamped 1 ms before the
    // start. It is older, so it is dropped.
    push(*activity, "event" to "end", "sent_at" to (now - 1).toString())
    assertTrue("older end dropped", shown("b1") != null)
    // An end carrying the same sent_at as the start is applied and cancels the notification.
    push(*activity, "event" to "end")
    assertNull(shown("b1"))

    // A push without omb_kind is not an activity push, so it is posted by Expo on its own channel.
    push("title" to "Hello", "message" to "From the server", "channelId" to "news")
    // single holds only because b1's notification was cancelled above.
    val expo = manager.activeNotifications.single().notification
    assertEquals("news", expo.channelId)
    assertEquals("From the server", expo.extras.getString(Notification.EXTRA_TEXT))
  }

  @Test
  fun botMessagesAreRestyledAsConversationsOthersStayPlain() {
    // Puts a picture in place for bot b1. The sender icon checked below depends on it, and restyle
    // returns nothing without a usable picture.
    Notifications.picture(js, "b1")
    val body = JSONObject().put("botId", "b1").put("botName", "Ada").put("roomName", "Lab")
    // Builds an Expo notification whose body carries the bot id, bot name and room name, and
    // checks that present accepted it.
    fun present(id: String, channel: String) = assertTrue(
      NotificationsService.present(app, ExpoNotification(NotificationRequest(id, NotificationContent("Ada", "Done", body), channel), now))
    )
    // bot_messages.lab qualifies for restyling and updates does not.
    present("m1", "bot_messages.lab")
    present("m2", "updates")
    val byTag = manager.activeNotifications.associate { it.tag to it.notification }
    // recoverBuilder rebuilds a builder from the posted notification, so its MessagingStyle can be
    // read back.
    val style = Notification.Builder.recoverBuilder(app, byTag["m1"]!!).style as Notification.MessagingStyle
    val message = style.messages.single()
    // The message text comes from the content text, the sender key and name from botId and
    // botName, and the conversation title from roomName.
    assertEquals(listOf("Done", "b1", "Ada", "Lab"), listOf(message.text, message.senderPerson!!.key, message.senderPerson!!.name, style.conversationTitle))
    assertTrue(message.senderPerson!!.icon != null)
    assertEquals(now, message.timestamp)
    assertEquals("bot_messages.lab", byTag["m1"]!!.channelId)
    // The other channel's notification keeps plain text and gets no messaging extras.
    assertFalse(byTag["m2"]!!.extras.containsKey(Notification.EXTRA_MESSAGES))
    assertEquals("Done", byTag["m2"]!!.extras.getString(Notification.EXTRA_TEXT))
  }
}
