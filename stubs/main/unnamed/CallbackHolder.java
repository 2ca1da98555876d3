// Stand-in for a library's holder of an optional callback (placeholder name).
package unnamed;

/**
 * Holds a VoidFunction to call, or null.
 */
public class CallbackHolder {
    public Object callback;

    public CallbackHolder(Object callback) {
        this.callback = callback;
    }
}
