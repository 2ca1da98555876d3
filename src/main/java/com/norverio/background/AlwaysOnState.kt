package com.norverio.background

/**
 * Process-wide flag for whether the Always On service is running. Set and cleared
 * synchronously on the service's main thread, so a process-background callback that
 * follows immediately after Stop already sees the service as stopped.
 */
object AlwaysOnState {
  @Volatile
  var active = false
    /**
     * Only code in this module can change it; others only read.
     */
    internal set
}
