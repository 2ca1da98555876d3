/*
 * Runs pure checks on BotActivityState and BotPictures with a fixed clock. parse rejects each bad
 * field of an activity push and any sent_at more than fifteen minutes from now. It cleans and
 * clamps text, names and start times. lifetime counts down from sentAt with a one-minute floor.
 * The picture helpers accept only bot-message channels with a usable id and name, and pick a
 * sample size from image dimensions.
 */
package com.norverio.botactivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The activity payload rules: what parse rejects and how it shapes the rest. */
class BotActivityStateTest {
  /**
   * A fixed clock makes the fifteen-minute boundaries exact to the millisecond.
   */
  private val now = 1_700_000_000_000L
  private val minute = 60_000L

  /**
   * Starts from a valid payload. Adding a pair replaces the key it names, so each change is tested
   * alone.
   */
  private fun data(vararg changes: Pair<String, String>) = mapOf(
    "omb_kind" to "activity", "event" to "update", "bot_id" to "bot_1", "kind" to "working",
    "headline" to "Building", "link" to "openmausbot://chat/r1", "sent_at" to now.toString()
  ) + changes

  @Test
  fun parseRejectsEachBadFieldAndMessagesOutsideFifteenMinutes() {
    // Each pair breaks one field: kind of push, unknown event, space in the id, a 121-character
    // id, capitalised kind, foreign or unknown schemes, an extra path segment, a whitespace-only
    // headline, a non-numeric stamp, and 1 ms past the window on either side.
    listOf(
      "omb_kind" to "message", "event" to "stop", "bot_id" to "bot 1", "bot_id" to "b".repeat(121),
      "kind" to "Working", "link" to "https://chat/r1", "link" to "openmausbot-beta://chat/r1",
      "link" to "openmausbot://chat/r/1", "headline" to " \n\t", "sent_at" to "soon",
      "sent_at" to (now - 15 * minute - 1).toString(), "sent_at" to (now + 15 * minute + 1).toString()
    ).forEach { assertNull(it.toString(), BotActivityState.parse(data(it), now)) }
    assertNull(BotActivityState.parse(data() - "kind", now))
    // Exactly fifteen minutes old is still inside the window, so the boundary is inclusive.
    assertEquals(now - 15 * minute, BotActivityState.parse(data("sent_at" to (now - 15 * minute).toString()), now)!!.sentAt)
  }

  @Test
  fun parseShapesTextAndStartTime() {
    // U+2028 becomes a space. 130 emoji, each two chars, are cut to 120 code points ending in an
    // ellipsis. A bot name of whitespace and a control char falls back to MausBot, and a since 1
    // ms ahead is clamped to now.
    val long = BotActivityState.parse(data("headline" to "a\u2028b" + "😀".repeat(130), "bot_name" to " \u0007 ", "since" to (now + 1).toString(), "event" to "end"), now)!!
    assertTrue(long.end)
    assertEquals(120, long.headline.codePointCount(0, long.headline.length))
    assertTrue(long.headline.startsWith("a b😀") && long.headline.endsWith("😀…"))
    assertEquals("MausBot", long.botName)
    assertEquals(now, long.since)
    assertEquals(80, BotActivityState.parse(data("bot_name" to "n".repeat(90)), now)!!.botName.length)
    // A past since of 5 is kept, and a percent-encoded path under the openmausbot-next scheme is
    // accepted.
    assertEquals(5L, BotActivityState.parse(data("since" to "5", "link" to "openmausbot-next://chat/a%20b"), now)!!.since)
    // A negative since is replaced with now.
    assertEquals(now, BotActivityState.parse(data("since" to "-5"), now)!!.since)
  }

  @Test
  fun lifetimeCountsFromSentAtWithAOneMinuteFloor() {
    val working = BotActivityState.parse(data("sent_at" to (now - 10 * minute).toString()), now)!!
    // Sent ten minutes ago, a working update has WORKING_LIFETIME_MS minus 600 000 ms left.
    // needsYou subtracts the same ten minutes from its own lifetime.
    assertEquals(BotActivityState.WORKING_LIFETIME_MS - 10 * minute, BotActivityState.lifetime(working, now))
    assertEquals(BotActivityState.NEEDS_YOU_LIFETIME_MS - 10 * minute, BotActivityState.lifetime(working.copy(kind = ActivityKind.NEEDS_YOU), now))
    // Once a whole lifetime has passed, the result is held at one minute instead of going to zero
    // or below.
    assertEquals(minute, BotActivityState.lifetime(working, now + BotActivityState.WORKING_LIFETIME_MS))
  }

  @Test
  fun picturesQualifyOnlyBotMessageChannelsWithIdAndName() {
    // The name is trimmed and a blank room becomes null. A channel under bot_messages with a dot
    // suffix qualifies.
    assertEquals(BotMessageSender("b-1", "Ada", null), BotPictures.sender("bot_messages.room", "b-1", " Ada ", "  "))
    assertEquals("Lab", BotPictures.sender("bot_messages", "b-1", "Ada", "Lab")!!.roomName)
    // Rejected: a channel prefix without the dot, another or missing channel, an id containing
    // ../, a blank name, and a missing id.
    listOf(
      arrayOf("bot_messagesx", "b-1", "Ada"), arrayOf("other", "b-1", "Ada"), arrayOf(null, "b-1", "Ada"),
      arrayOf("bot_messages", "../b", "Ada"), arrayOf("bot_messages", "b-1", " "), arrayOf("bot_messages", null, "Ada")
    ).forEach { assertNull(it.toList().toString(), BotPictures.sender(it[0], it[1], it[2], null)) }
    // Both dimensions count: the tall 300 by 1000 image gets 2 and the 1024 by 1 image gets 4,
    // while 511 by 300 stays at 1.
    assertEquals(listOf(1, 1, 2, 4), listOf(BotPictures.sampleSize(100, 40), BotPictures.sampleSize(511, 300), BotPictures.sampleSize(300, 1000), BotPictures.sampleSize(1024, 1)))
  }
}
