// Stand-in for a library's task whose work is deferred to a later run (placeholder name).
package unnamed;

/**
 * Work put off until runDeferred is called.
 */
public interface DeferredTask {
    void runDeferred();
}
