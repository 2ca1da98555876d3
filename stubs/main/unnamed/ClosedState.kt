// Stand-in for a state of a library's coroutine state loop (placeholder name).
package unnamed

/** A state that ends a session normally. */
interface ClosedState
