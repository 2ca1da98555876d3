// Stand-in for kotlinx.coroutines.BuildersKt.runBlocking$default under a placeholder name.
package unnamed;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

public final class CoroutineRunner {
    private CoroutineRunner() {
    }

    /**
     * Runs task as a coroutine and blocks the calling thread until it ends.
     */
    public static Object runSync(SuspendTask task) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, task);
    }
}
