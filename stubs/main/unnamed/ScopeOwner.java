// Stand-in for a library's owner of a coroutine scope (placeholder name).
package unnamed;

import kotlinx.coroutines.CoroutineScope;

/**
 * Owns the scope its coroutines run in.
 */
public class ScopeOwner {
    public final CoroutineScope scope;

    public ScopeOwner(CoroutineScope scope) {
        this.scope = scope;
    }
}
