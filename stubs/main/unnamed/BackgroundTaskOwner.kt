// Stand-in for a library's owner of blocking background work (placeholder name).
package unnamed

/**
 * Owns work that runs as a coroutine and is waited for from a plain thread.
 */
interface BackgroundTaskOwner {
    suspend fun runInBackground()
}
