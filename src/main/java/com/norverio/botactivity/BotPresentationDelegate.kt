package com.norverio.botactivity

import android.content.Context
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord
import expo.modules.notifications.service.delegates.ExpoPresentationDelegate
import org.json.JSONObject

/** Builds each notification the way expo does, then restyles bot messages. */
internal class BotPresentationDelegate(context: Context) : ExpoPresentationDelegate(context) {
  override suspend fun createNotification(
    notification: Notification,
    notificationBehavior: NotificationBehaviorRecord?
  ): android.app.Notification {
    // Built by expo first, so every path below can fall back to it unchanged.
    val built = super.createNotification(notification, notificationBehavior)
    // The body may be null; each field then reads as null and the notification stays as built.
    val content = notification.notificationRequest.content.body
    // Notifications outside bot message channels, or without a valid bot id and name, are returned
    // untouched.
    val sender = BotPictures.sender(
      built.channelId,
      content?.botId(),
      content?.botName(),
      content?.roomName()
    ) ?: return built
    return BotMessageNotifications.restyle(context, built, sender) ?: built
  }
}

/** Each field of the body as a string, or null when it is missing or JSON null. */
private fun JSONObject.botId() = if (isNull("botId")) null else optString("botId")

/**
 * isNull is checked first because optString turns a JSON null into the text "null"; other
 * non-string values come back as their string form.
 */
private fun JSONObject.botName() = if (isNull("botName")) null else optString("botName")

private fun JSONObject.roomName() = if (isNull("roomName")) null else optString("roomName")
