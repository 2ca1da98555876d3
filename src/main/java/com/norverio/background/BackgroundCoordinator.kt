/*
 * Watches process foreground state through ProcessLifecycleOwner and, on going to background,
 * reports either an Always On session or a grace window guarded by LingerService, sending each
 * change to listener as a map. A grace window gets a fresh token, starts LingerService and posts a
 * deadline after GRACE_MILLIS. Expiry emits "expiring", then waits up to DONE_WAIT_MILLIS for
 * done() before stopping LingerService. Returning to foreground, Always On starting, or
 * onAnchorLost with the matching token closes the window and clears both timers.
 */
package com.norverio.background

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Owns one background session at a time: foreground, a bounded linger grace, or an
 * Always On service window.
 */
object BackgroundCoordinator : DefaultLifecycleObserver {
  /**
   * Sent to JS in the grace event, while GRACE_MILLIS times the deadline, so both must state the
   * same 25 seconds.
   */
  const val GRACE_SECONDS = 25
  const val GRACE_MILLIS: Long = 25_000
  private const val DONE_WAIT_MILLIS: Long = 4_000

  private val main = Handler(Looper.getMainLooper())
  private var appContext: Context? = null
  private var installed = false
  private var foreground = true

  @Volatile var listener: ((Map<String, Any?>) -> Unit)? = null

  /**
   * Non-null only while a grace window is open; the token lets callbacks from an older window be
   * told apart and ignored.
   */
  private var openToken: Long? = null
  private var nextToken = 1L
  private var deadline: Runnable? = null
  private var finishing: Runnable? = null

  /**
   * Called from every AlwaysOnService.onCreate, so installed keeps the observer from being added
   * twice.
   */
  fun install(context: Context) {
    appContext = context.applicationContext
    main.post { installOnMain() }
  }

  private fun installOnMain() {
    if (installed) return
    installed = true
    ProcessLifecycleOwner.get().lifecycle.addObserver(this)
  }

  fun onAlwaysOnStarted() {
    main.post {
      if (openToken != null) {
        openToken = null
        clearTimers()
        appContext?.let(LingerService::stop)
      }
      if (!foreground) emit(entered(alwaysOn = true))
    }
  }

  fun onAlwaysOnStopped() {
    main.post {
      if (!foreground && openToken == null) emit(mapOf("type" to "expiring"))
    }
  }

  fun done() {
    main.post {
      // Acts only during the post-expiry wait; running it early stops LingerService without
      // waiting the full 4 seconds.
      val pending = finishing ?: return@post
      main.removeCallbacks(pending)
      pending.run()
    }
  }

  fun onAnchorLost(token: Long) {
    if (openToken != token) return
    openToken = null
    clearTimers()
    if (!foreground) emit(mapOf("type" to "expiring"))
  }

  override fun onStart(owner: LifecycleOwner) {
    foreground = true
    val token = openToken
    openToken = null
    clearTimers()
    if (token != null) appContext?.let(LingerService::stop)
    emit(mapOf("type" to "foreground"))
  }

  override fun onStop(owner: LifecycleOwner) {
    foreground = false
    if (AlwaysOnState.active) {
      emit(entered(alwaysOn = true))
      return
    }
    if (openToken != null) return
    val context = appContext ?: return
    val token = nextToken++
    openToken = token
    emit(entered(alwaysOn = false))
    // A refused start skips the 25-second deadline and goes straight to expiry.
    if (!LingerService.start(context, token)) {
      expire(token)
      return
    }
    deadline = Runnable { expire(token) }
    main.postDelayed(deadline!!, GRACE_MILLIS)
  }

  private fun expire(token: Long) {
    // For example, a deadline still queued for token 3 after onStart reopened the window as token
    // 4 returns here.
    if (openToken != token || foreground) return
    deadline?.let(main::removeCallbacks)
    deadline = null
    emit(mapOf("type" to "expiring"))
    finishing = Runnable {
      finishing = null
      if (openToken == token) {
        openToken = null
        appContext?.let(LingerService::stop)
      }
    }
    main.postDelayed(finishing!!, DONE_WAIT_MILLIS)
  }

  private fun clearTimers() {
    deadline?.let(main::removeCallbacks)
    finishing?.let(main::removeCallbacks)
    deadline = null
    finishing = null
  }

  private fun entered(alwaysOn: Boolean): Map<String, Any?> {
    val mode = if (alwaysOn) {
      mapOf("kind" to "alwaysOn")
    } else {
      mapOf("kind" to "grace", "seconds" to GRACE_SECONDS)
    }
    return mapOf("type" to "entered", "mode" to mode)
  }

  private fun emit(event: Map<String, Any?>) {
    listener?.invoke(event)
  }
}
