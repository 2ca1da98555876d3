// Stand-in for io.github.expo.kolibri's Cleaner, with its cleanup runnable under the R8 name a.
package io.github.expo.kolibri;

/**
 * Releases a native resource once: its cleanup action runs on the first clean only.
 */
public class Cleaner {
    private final Runnable action;
    private boolean cleaned;

    public Cleaner(Runnable action) {
        this.action = action;
    }

    public static void a(Cleaner cleaner) {
        synchronized (cleaner) {
            if (cleaner.cleaned) {
                return;
            }
            cleaner.cleaned = true;
        }
        cleaner.action.run();
    }
}
