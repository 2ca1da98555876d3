/*
 * Exposes four JavaScript functions under "BotActivity" that turn their arguments into the forms
 * BotActivityNotifications takes. "show" builds a string map shaped like an activity push's data
 * and passes it through BotActivityState.parse.
 */
package com.norverio.botactivity

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** The Expo module that forwards JavaScript calls to [BotActivityNotifications]. */
class BotActivityModule : Module() {
  /**
   * Read on each access, so a missing React context throws when a function runs.
   */
  private val context: Context
    get() = appContext.reactContext ?: error("no context")

  override fun definition() = ModuleDefinition {
    Name("BotActivity")

    Function("configure") { enabled: Boolean, needsYou: Boolean, working: Boolean ->
      BotActivityNotifications.configure(
        context,
        ActivityPreferences(enabled, needsYou, working),
      )
    }

    Function("show") { record: ActivityRecord ->
      val now = System.currentTimeMillis()
      // toLong truncates since, so 1712.9 becomes "1712"; sent_at uses the same now that apply
      // receives.
      val data =
        mapOf(
          "omb_kind" to "activity",
          "event" to "update",
          "bot_id" to record.botId,
          "bot_name" to record.botName,
          "kind" to record.kind,
          "headline" to record.headline,
          "since" to record.since.toLong().toString(),
          "link" to record.link,
          "sent_at" to now.toString(),
        )

      // JavaScript gets true only when parse yields a state; on null nothing is shown and it gets
      // false.
      BotActivityState.parse(data, now)?.let {
        BotActivityNotifications.apply(context, it, now)
        true
      } ?: false
    }

    Function("clear") { botId: String ->
      BotActivityNotifications.clear(context, botId)
    }

    Function("clearAll") {
      BotActivityNotifications.clearAll(context)
    }
  }
}
