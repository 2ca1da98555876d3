// Stand-in for a library's dispatcher of results to indexed actions (placeholder name).
package unnamed;

/**
 * Delivers a result code to an action.
 */
public interface ResultDispatcher {
    void dispatch(int resultCode, IndexedAction action);
}
