package com.norverio.background

import android.content.Context
import android.content.SharedPreferences

/**
 * User-chosen Always On preference that survives process death.
 *
 * The boot receiver reads this store, since it may run with the JS runtime absent.
 */
class AlwaysOnPreferences(private val prefs: SharedPreferences) {
  constructor(context: Context) :
    this(context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE))

  /**
   * Defaults to false, so with no stored value the boot receiver never starts the service.
   */
  val enabled: Boolean
    get() = prefs.getBoolean(KEY_ENABLED, false)

  /**
   * Returns true without writing when the stored value already matches.
   */
  fun setEnabled(value: Boolean): Boolean {
    // Persisted synchronously so the boot receiver sees the value even if the process
    // dies right after the change. commit() returns false if the write failed.
    if (enabled == value) return true
    return prefs.edit().putBoolean(KEY_ENABLED, value).commit()
  }

  companion object {
    const val NAME = "openmaus.always_on"
    const val KEY_ENABLED = "enabled"
  }
}
