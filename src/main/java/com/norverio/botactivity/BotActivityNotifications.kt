/*
 * Turns activity push data into one ongoing, silent status notification per bot, kept in step with
 * that bot's latest message. receive stamps the current time and parses the data; apply then drops
 * any message older than the last sentAt stored for that bot, stores the new sentAt, and shows,
 * cancels or leaves the notification as BotActivityState.decide answers. The same preferences file
 * holds the user's three switches, which configure writes and apply reads again on every update.
 * Each public method is synchronized on this object, so the read, compare and write of a bot's
 * timestamp never interleave with another call.
 */
package com.norverio.botactivity

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit

object BotActivityNotifications {
  private const val CHANNEL = "bot_activity"
  private const val STORE = "omb-bot-activity"

  private fun ensureChannel(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    if (manager.getNotificationChannel(CHANNEL) != null) return
    manager
      .createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.bot_activity_channel_name), NotificationManager.IMPORTANCE_LOW).apply {
        description = context.getString(R.string.bot_activity_channel_description)
        setShowBadge(false)
      })
  }

  private fun preferences(context: Context) = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).let { prefs ->
    ActivityPreferences(
      enabled = prefs.getBoolean("enabled", false),
      needsYou = prefs.getBoolean("needsYou", true),
      working = prefs.getBoolean("working", true)
    )
  }

  private fun show(context: Context, update: BotActivityUpdate, now: Long) {
    ensureChannel(context)
    val deep = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(update.link))
      .setPackage(context.packageName)
      .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    // Using the bot's notification id as request code gives each bot its own PendingIntent, and
    // FLAG_UPDATE_CURRENT swaps in the newest link for that bot.
    val open = PendingIntent.getActivity(
      context,
      BotActivityState.notificationId(update.botId),
      deep,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    // For WORKING updates the chronometer counts up from since, and the timeout removes the
    // notification once its lifetime has passed.
    val notification = NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle(update.headline)
      .setContentIntent(open)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setShowWhen(true)
      .setWhen(update.since)
      .setUsesChronometer(update.kind == ActivityKind.WORKING)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setTimeoutAfter(BotActivityState.lifetime(update, now))
      .build()
    // A SecurityException, such as one thrown when the permission is missing, is swallowed, so the
    // update is simply not shown.
    try {
      NotificationManagerCompat.from(context).notify(BotActivityState.TAG, BotActivityState.notificationId(update.botId), notification)
    } catch (e: SecurityException) {}
  }

  @Synchronized
  fun apply(context: Context, update: BotActivityUpdate, now: Long) {
    val store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
    val key = "sent:${update.botId}"
    // Null means no message from this bot has been seen yet, and isNewer accepts it; the contains
    // check keeps a stored 0 apart from a missing value.
    val previous = if (store.contains(key)) store.getLong(key, 0L) else null
    if (!BotActivityState.isNewer(update, previous)) return
    // The timestamp is stored before deciding, so an update that ends up not shown still blocks
    // older messages that arrive later.
    store.edit { putLong(key, update.sentAt) }
    val manager = NotificationManagerCompat.from(context)
    // True shows the notification, false cancels it (an end, or a kind switched off), and null
    // leaves any current notification as it is.
    when (BotActivityState.decide(update, preferences(context), manager.areNotificationsEnabled())) {
      true -> show(context, update, now)
      false -> manager.cancel(BotActivityState.TAG, BotActivityState.notificationId(update.botId))
      null -> Unit
    }
  }

  @Synchronized
  fun clear(context: Context, botId: String) {
    NotificationManagerCompat.from(context).cancel(BotActivityState.TAG, BotActivityState.notificationId(botId))
  }

  @Synchronized
  fun clearAll(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    for (notification in manager.activeNotifications) {
      // Only notifications with the activity tag are cancelled; the app's other notifications
      // stay.
      if (notification.tag == BotActivityState.TAG) manager.cancel(notification.tag, notification.id)
    }
  }

  @Synchronized
  fun configure(context: Context, preferences: ActivityPreferences) {
    context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit {
      putBoolean("enabled", preferences.enabled)
      putBoolean("needsYou", preferences.needsYou)
      putBoolean("working", preferences.working)
    }
    // Turning the feature off removes every activity notification at once; the stored per-bot
    // timestamps are kept.
    if (!preferences.enabled) clearAll(context)
  }

  @Synchronized
  fun receive(context: Context, data: Map<String, String>) {
    // Reading the clock once lets parse's age check and the timeout measure against the same
    // instant.
    val now = System.currentTimeMillis()
    val update = BotActivityState.parse(data, now) ?: return
    apply(context, update, now)
  }
}
