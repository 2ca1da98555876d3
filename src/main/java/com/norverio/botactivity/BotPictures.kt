package com.norverio.botactivity

/** Where the bots' notification pictures are stored, how they are decoded, and
 *  which notifications may carry one. */
object BotPictures {
  const val FOLDER = "notification-pictures"

  private val BOT_ID = "^[\\w-]{1,120}$".toRegex()

  /**
   * Relative to the app's files directory.
   */
  fun path(botId: String) = "$FOLDER/$botId"

  private const val MESSAGES_CHANNEL = "bot_messages"

  /** Side in pixels the decoded picture is sampled down towards. */
  const val SIDE_PX = 256

  /** The sender of a notification on a bot messages channel, or null when the
   *  channel, the bot id or the bot name does not qualify. */
  fun sender(channelId: String?, botId: String?, botName: String?, roomName: String?): BotMessageSender? {
    // Matches "bot_messages" itself or any channel named "bot_messages.<suffix>".
    if (channelId != MESSAGES_CHANNEL && channelId?.startsWith("$MESSAGES_CHANNEL.") != true) return null
    val id = botId?.takeIf(BOT_ID::matches) ?: return null
    // A blank bot name rejects the sender; a blank room name just becomes null.
    return BotMessageSender(id, botName?.trim()?.takeIf(String::isNotEmpty) ?: return null, roomName?.trim()?.takeIf(String::isNotEmpty))
  }

  /** The largest power of two that still leaves the decoded longer side at SIDE_PX
   *  or more, and 1 for a source smaller than that. */
  fun sampleSize(width: Int, height: Int): Int {
    var sample = 1
    val side = maxOf(width, height)
    // For a 1000 px side: 1000/2 = 500 ≥ 256 gives 2, 1000/4 = 250 < 256 stops, so the picture
    // decodes at 500 px.
    while (side / (sample * 2) >= SIDE_PX) sample *= 2
    return sample
  }
}
