// Stand-in for a library's idle handle, whose task only checks it is present (placeholder name).
package unnamed;

/**
 * A handle whose idle task does nothing beyond requiring the handle.
 */
public interface IdleHandle {
}
