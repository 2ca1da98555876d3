// Stand-in for a state of a library's coroutine state loop (placeholder name).
package unnamed

/** A state that starts a session. */
interface PendingState
