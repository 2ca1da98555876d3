// Stand-in for kotlin.concurrent.ThreadsKt.thread$default under a placeholder name.
package unnamed;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

public final class ThreadLauncher {
    /**
     * Starts a thread running block, as Kotlin's thread() with its defaults. mask marks the
     * arguments left out, in thread()'s order (start 1, isDaemon 2, contextClassLoader 4, name 8,
     * priority 16); name is the one argument passed in.
     */
    public static Thread start(Object name, Function0<Unit> block, int mask) {
        return ThreadsKt.thread(true, false, null, (mask & 8) != 0 ? null : (String) name, -1, block);
    }
}
