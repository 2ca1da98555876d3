package com.norverio.background

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Plain started service that keeps the process during a background grace session.
 *
 * It carries the session's token; when the service ends, whether stopped by the coordinator or by
 * the system, the token is reported to [BackgroundCoordinator.onAnchorLost], which ignores stale
 * tokens.
 */
class LingerService : Service() {
  companion object {
    private const val EXTRA_TOKEN = "token"

    /**
     * False when the system refuses the start or knows no such service.
     */
    fun start(context: Context, token: Long): Boolean = try {
      context.startService(Intent(context, LingerService::class.java).putExtra(EXTRA_TOKEN, token)) != null
    } catch (error: IllegalStateException) {
      false
    } catch (error: SecurityException) {
      false
    }

    fun stop(context: Context) {
      try {
        context.stopService(Intent(context, LingerService::class.java))
      } catch (error: RuntimeException) {
        // Best-effort teardown.
      }
    }
  }

  private var token: Long? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A later start carries the newer session's token.
    token = intent?.getLongExtra(EXTRA_TOKEN, 0L)
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Runs on the main thread, where the coordinator keeps its state.
    token?.let(BackgroundCoordinator::onAnchorLost)
    super.onDestroy()
  }
}
