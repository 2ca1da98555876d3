// Stand-in for a state of a library's coroutine state loop (placeholder name).
package unnamed

/** A state that carries a value to process. */
interface ValueState
