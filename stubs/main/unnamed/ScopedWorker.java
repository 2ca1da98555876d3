// Stand-in for a library's worker that runs in its own coroutine scope (placeholder name).
package unnamed;

import kotlinx.coroutines.CoroutineScope;

/**
 * A worker whose jobs run in scope.
 */
public class ScopedWorker {
    public final CoroutineScope scope;

    public ScopedWorker(CoroutineScope scope) {
        this.scope = scope;
    }
}
