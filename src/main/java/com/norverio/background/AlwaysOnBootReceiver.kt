package com.norverio.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts the Always On foreground service after a reboot when the user enabled
 * Always On before, so the assistant comes back running without a tap.
 *
 * A start that Android rejects is reported by [AlwaysOnService.start] as `false`
 * and otherwise ignored here.
 */
class AlwaysOnBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Every other action is ignored; a start happens only after boot and only when the stored flag
    // is true.
    when (intent.action) {
      Intent.ACTION_BOOT_COMPLETED -> {
        if (AlwaysOnPreferences(context).enabled) {
          AlwaysOnService.start(context)
        }
      }
    }
  }
}
