// Stand-in for io.github.expo.kolibri's Cleaner, with its cleanup runnable.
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

    public static void clean(Cleaner cleaner) {
        synchronized (cleaner) {
            if (cleaner.cleaned) {
                return;
            }
            cleaner.cleaned = true;
        }
        cleaner.action.run();
    }
}
