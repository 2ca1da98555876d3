package com.norverio.botactivity

import android.app.Notification
import android.app.Person
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.os.Build
import java.io.File

/** Restyles a bot message notification as a conversation carrying the bot's
 *  stored picture, with the room, when known, as the conversation title. */
object BotMessageNotifications {
  /**
   * Decodes twice: first only the bounds, then a sampled bitmap.
   */
  private fun picture(context: Context, botId: String): Bitmap? {
    val file = File(context.filesDir, BotPictures.path(botId))
    if (!file.isFile) return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    // A file that is not a readable image gives no bounds and no picture.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
      inSampleSize = BotPictures.sampleSize(bounds.outWidth, bounds.outHeight)
    })
  }

  /** Null is never a failure: every reason not to restyle keeps the rendered
   *  notification, which already shows the body. */
  fun restyle(context: Context, built: Notification, sender: BotMessageSender): Notification? {
    // android.app.Person and its use in MessagingStyle need API 28.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
    // A blank body falls back to the title; with both blank nothing is restyled.
    val text = built.extras.getCharSequence(Notification.EXTRA_TEXT)?.takeIf(CharSequence::isNotBlank)
      ?: built.extras.getCharSequence(Notification.EXTRA_TITLE)?.takeIf(CharSequence::isNotBlank)
      ?: return null
    // Without a stored picture the notification stays as built.
    val avatar = picture(context, sender.botId) ?: return null
    return try {
      val person = Person.Builder()
        .setKey(sender.botId)
        .setName(sender.botName)
        .setIcon(Icon.createWithBitmap(avatar))
        .build()
      // The user's side has an empty name; only the bot's message is shown.
      val style = Notification.MessagingStyle(Person.Builder().setName("").build())
        .addMessage(Notification.MessagingStyle.Message(text, built.`when`, person))
      if (sender.roomName != null) style.setConversationTitle(sender.roomName)
      // recoverBuilder keeps the channel, intents and other settings of the built notification.
      Notification.Builder.recoverBuilder(context, built).setStyle(style).build()
    } catch (e: RuntimeException) {
      // Any runtime failure keeps the notification expo built.
      null
    }
  }
}
