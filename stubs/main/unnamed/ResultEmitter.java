// Stand-in for CallbackToFutureAdapter.Completer as CameraX's LiveDataObservable uses it (placeholder name).
package unnamed;

/**
 * Takes one value or one error.
 */
public interface ResultEmitter {
    void setError(Throwable error);

    void setValue(Object value);
}
