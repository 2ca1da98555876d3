/*
 * Bridges kotlinx coroutine Deferred values to Guava-style futures and callbacks, adds a timed
 * completion check, and decides whether a batch of capture requests needs the still-capture flash
 * workaround. The adapters hook invokeOnCompletion and send each outcome to exactly one completer
 * or listener call. The flash check reads the device quirk list and then scans the requests.
 */
package unnamed

import android.hardware.camera2.CaptureRequest
import androidx.camera.camera2.compat.quirk.StillCaptureFlashStopRepeatingQuirk
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withTimeoutOrNull

@JvmField
var sharedHelper: InteropHelper? = null

/**
 * Creates a [ListenableFuture] whose result is set from this [Deferred]'s result.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.asListenableFuture(): ListenableFuture<T> =
  CallbackToFutureAdapter.getFuture { completer ->
    invokeOnCompletion {
      // A cancelled Deferred passes a CancellationException as its cause, so this case is tested
      // before general failure and the future reports cancelled rather than failed.
      if (it is CancellationException) {
        completer.setCancelled()
        return@invokeOnCompletion
      }

      if (it != null) {
        completer.setException(it)
        return@invokeOnCompletion
      }

      // Reached only when the cause is null, meaning the Deferred completed normally, so
      // getCompleted returns the value instead of throwing.
      val result = getCompleted()
      completer.set(result)
    }
    "Deferred.asListenableFuture"
  }

/**
 * Returns whether this completes within [timeoutMillis].
 */
suspend fun Deferred<*>.awaitWithTimeout(timeoutMillis: Long): Boolean =
  withTimeoutOrNull(timeoutMillis) { await(); true } ?: false

fun Deferred<*>.attachListener(listener: FutureCallback<Any?>) {
  invokeOnCompletion {
    // Cancellation and failure go to onFailure. Only normal completion reads getCompleted.
    if (it != null) {
      listener.onFailure(it)
      return@invokeOnCompletion
    }

    val result = getCompleted()
    listener.onSuccess(result)
  }
}

/**
 * Returns false when the quirk is absent or the list is empty. The two flags can be set by
 * different requests, so one request with flash mode 2 plus another with an auto- or always-flash
 * AE mode yields true.
 */
fun needsFlashStopWorkaround(requests: ArrayList<CaptureRequestConfig>) =
  Quirks.current().get(StillCaptureFlashStopRepeatingQuirk::class.java)?.run {
    var flash = false
    var flashRequest = false

    for (request in requests) {
      request.flash?.let {
        if (it.mode == 2) {
          flash = true
        }
      }

      request.params[CaptureRequest.CONTROL_AE_MODE]?.let {
        if (it == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH ||
          it == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
        ) {
          flashRequest = true
        }
      }
    }

    flash && flashRequest
  } ?: false
