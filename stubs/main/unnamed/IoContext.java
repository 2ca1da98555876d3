// Stand-in for kotlinx.coroutines.Dispatchers.IO under a placeholder name.
package unnamed;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

public final class IoContext {
    private IoContext() {
    }

    public static final CoroutineDispatcher INSTANCE = Dispatchers.getIO();
}
