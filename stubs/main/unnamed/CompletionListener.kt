// Stand-in for Guava's FutureCallback as CameraX's coroutine adapters call it (placeholder name).
package unnamed

interface CompletionListener {
    fun onFailure(t: Throwable)

    fun onSuccess(result: Any?)
}
