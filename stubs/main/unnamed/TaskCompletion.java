// Stand-in for Play services' TaskCompletionSource (placeholder name).
package unnamed;

/**
 * Completes a task with a result or a failure.
 */
public interface TaskCompletion {
    void setResult(Object result);

    void setException(Exception exception);
}
