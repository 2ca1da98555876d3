package com.norverio.botactivity

/**
 * One checked activity message, with since and sentAt in epoch milliseconds.
 */
data class BotActivityUpdate(val end: Boolean, val botId: String, val botName: String, val kind: ActivityKind, val headline: String, val since: Long, val link: String, val sentAt: Long)
