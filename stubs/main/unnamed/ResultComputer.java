// Stand-in for a library's callable that computes and publishes a result (placeholder name).
package unnamed;

import com.google.common.util.concurrent.SettableFuture;

/**
 * Computes a result from a request and its own parameters; pendingResult receives it.
 */
public abstract class ResultComputer {
    public final SettableFuture<Object> pendingResult = SettableFuture.create();
    public final Object parameters;

    protected ResultComputer(Object parameters) {
        this.parameters = parameters;
    }

    public abstract Object compute(ComputeRequest request, Object parameters, int flags);
}
