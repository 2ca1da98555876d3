package com.norverio.botactivity

/** The bot behind a message notification, and the room it was sent in, if named. */
data class BotMessageSender(val botId: String, val botName: String, val roomName: String?)
