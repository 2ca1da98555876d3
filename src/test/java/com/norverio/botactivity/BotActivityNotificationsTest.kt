/*
 * Calls BotActivityNotifications.apply and configure directly, and
 * BotMessageNotifications.restyle, under a plain Application. The tests pin down ordering by
 * sentAt: older updates are dropped, and equal or newer ones win even when they end up hidden.
 * They also cover the effect of the switches and of denied notification permission, and when
 * restyle declines and leaves a message as built. The title of the single bot_1 notification is
 * the observable result.
 */
package com.norverio.botactivity

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules under apply and restyle: ordering by sentAt, switches, permission, and what keeps a message as built. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BotActivityNotificationsTest {
  private val context = RuntimeEnvironment.getApplication()
  private val manager = context.getSystemService(NotificationManager::class.java)
  private val now = System.currentTimeMillis()

  /**
   * Every update uses since = now. Only sentAt varies, and the default headline names the stamp,
   * so the shown title tells which update won.
   */
  private fun apply(sentAt: Long, headline: String = "h$sentAt", end: Boolean = false) = BotActivityNotifications.apply(
    context, BotActivityUpdate(end, "bot_1", "Ada", ActivityKind.WORKING, headline, now, "openmausbot://chat/r1", sentAt), now
  )

  private fun shown() = shadowOf(manager).getNotification(BotActivityState.TAG, BotActivityState.notificationId("bot_1"))
    ?.extras?.getString(Notification.EXTRA_TITLE)

  /**
   * The needsYou switch is always on here. Only the master switch and the working switch vary.
   */
  private fun configure(enabled: Boolean, working: Boolean = true) =
    BotActivityNotifications.configure(context, ActivityPreferences(enabled, true, working))

  @Test
  fun olderUpdatesAreDroppedAndEvenAHiddenUpdateAdvancesTheStamp() {
    // Before any configure nothing is posted, even for a valid update.
    apply(now - 9)
    assertNull("off until configured", shown())
    configure(true)
    apply(now)
    // An update stamped 1 ms older than the last applied one is dropped, so h$now stays.
    apply(now - 1)
    assertEquals("h$now", shown())
    // An equal stamp is not older, so it replaces the title.
    apply(now, "same stamp")
    assertEquals("same stamp", shown())
    configure(true, working = false)
    // With working switched off, the now+5 update hides the notification but still records its
    // stamp. So after re-enabling, the now+4 update is older and stays dropped.
    apply(now + 5)
    assertNull(shown())
    configure(true)
    apply(now + 4)
    assertNull(shown())
  }

  @Test
  fun deniedPermissionLeavesTheShownNotificationButAnEndCancels() {
    configure(true)
    apply(now)
    shadowOf(manager).setNotificationsEnabled(false)
    // With notifications disabled, a newer update leaves the current notification untouched rather
    // than replacing it. An end still cancels it.
    apply(now + 1)
    assertEquals("h$now", shown())
    apply(now + 2, end = true)
    assertNull(shown())
  }

  @Test
  fun messagesStayAsBuiltWithoutAUsablePictureOrText() {
    val sender = BotMessageSender("b-1", "Ada", "Lab")
    fun built(text: String?, title: String?) = Notification.Builder(context, "bot_messages")
      .setSmallIcon(context.applicationInfo.icon).setContentText(text).setContentTitle(title).build()

    // No picture file exists yet for b-1, so restyle returns null and the message stays as built.
    assertNull(BotMessageNotifications.restyle(context, built("hi", null), sender))
    // Writes a 600 by 300 PNG to the bot's picture path under filesDir, creating the parent
    // directories first.
    val file = File(context.filesDir, BotPictures.path("b-1")).apply { parentFile!!.mkdirs() }
    ImageIO.write(BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", file)
    // A blank text and an empty title leave nothing to show, so restyle returns null even with a
    // picture present.
    assertNull(BotMessageNotifications.restyle(context, built(" ", ""), sender))
    // When the text is blank, the title is used as the message text.
    val styled = BotMessageNotifications.restyle(context, built(" ", "From title"), sender)!!
    val style = Notification.Builder.recoverBuilder(context, styled).style as Notification.MessagingStyle
    assertEquals("From title", style.messages.single().text)
  }
}
