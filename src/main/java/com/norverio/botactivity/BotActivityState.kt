/*
 * Checks raw push data and turns it into a BotActivityUpdate, and holds the rules the notifier
 * applies: ordering, the show-or-cancel choice, the timeout and the notification id. It keeps no
 * state, so each result depends only on its arguments.
 */
package com.norverio.botactivity

object BotActivityState {
  const val TAG = "omb-bot-activity"
  const val MAX_MESSAGE_AGE_MS = 15 * 60 * 1000L
  const val WORKING_LIFETIME_MS = 2 * 60 * 60 * 1000L
  const val NEEDS_YOU_LIFETIME_MS = 24 * 60 * 60 * 1000L

  private val BOT_ID = Regex("^[\\w-]{1,120}$")
  private val LINK = Regex("^openmausbot(?:-dev|-next)?://chat/[A-Za-z0-9%_.-]{1,360}$")
  private val CONTROL = "[\\p{Cntrl}\\u2028\\u2029]".toRegex()

  private fun line(value: String?, limit: Int): String? {
    // Control characters and line or paragraph separators become spaces, so the text stays on one
    // line.
    val text = value?.replace(CONTROL, " ")?.trim().orEmpty()
    if (text.isEmpty()) return null
    if (text.codePointCount(0, text.length) <= limit) return text
    // Keeps limit − 1 code points plus an ellipsis, so 100 code points with limit 80 give 79 plus
    // "…"; counting code points keeps surrogate pairs whole.
    return text.substring(0, text.offsetByCodePoints(0, limit - 1)) + "…"
  }

  fun parse(data: Map<String, String>, now: Long): BotActivityUpdate? {
    if (data["omb_kind"] != "activity") return null
    val end = when (data["event"]) {
      "start", "update" -> false
      "end" -> true
      else -> return null
    }
    val botId = data["bot_id"]?.takeIf(BOT_ID::matches) ?: return null
    val kind = data["kind"]?.let(ActivityKind::of) ?: return null
    val link = data["link"]?.takeIf(LINK::matches) ?: return null
    val sentAt = data["sent_at"]?.toLongOrNull() ?: return null
    // Messages more than 15 minutes off in either direction are rejected, so one stamped 20
    // minutes ahead returns null.
    if (now - sentAt > MAX_MESSAGE_AGE_MS || sentAt - now > MAX_MESSAGE_AGE_MS) return null
    // A since that is missing, unparsable, negative or later than now falls back to now.
    val since = data["since"]?.toLongOrNull()?.takeIf { it in 0..now } ?: now
    return BotActivityUpdate(
      end = end,
      botId = botId,
      botName = line(data["bot_name"], 80) ?: "MausBot",
      kind = kind,
      headline = line(data["headline"], 120) ?: return null,
      since = since,
      link = link,
      sentAt = sentAt
    )
  }

  /**
   * An equal sentAt counts as newer, so a repeated message is handled again.
   */
  fun isNewer(update: BotActivityUpdate, lastSentAt: Long?) = lastSentAt == null || update.sentAt >= lastSentAt

  fun decide(update: BotActivityUpdate, preferences: ActivityPreferences, notificationsAllowed: Boolean): Boolean? = when {
    // An end cancels even when notifications are off.
    update.end -> false
    !preferences.enabled || !notificationsAllowed -> null
    else -> when (update.kind) {
      ActivityKind.NEEDS_YOU -> preferences.needsYou
      ActivityKind.WORKING -> preferences.working
    }
  }

  fun lifetime(update: BotActivityUpdate, now: Long): Long {
    val age = now - update.sentAt
    val maxLifetime = when (update.kind) {
      ActivityKind.NEEDS_YOU -> NEEDS_YOU_LIFETIME_MS
      ActivityKind.WORKING -> WORKING_LIFETIME_MS
    }
    // The floor is one minute: a WORKING update aged 3 hours gives 2 h − 3 h < 0, so 60,000 ms.
    return (maxLifetime - age).coerceAtLeast(60_000L)
  }

  /**
   * Masking the sign bit keeps the id non-negative; two bot ids can still share a hash.
   */
  fun notificationId(botId: String) = botId.hashCode() and 0x7fffffff
}
