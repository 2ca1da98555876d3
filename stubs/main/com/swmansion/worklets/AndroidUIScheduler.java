// Stand-in for react-native-worklets' AndroidUIScheduler, with its UI-thread runnable.
package com.swmansion.worklets;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the worklet jobs scheduled for the UI thread, while the scheduler is active.
 */
public class AndroidUIScheduler {
    public final AtomicBoolean active = new AtomicBoolean(true);
    public final Queue<Runnable> uiJobs = new ConcurrentLinkedQueue<>();

    /**
     * The UI-thread trigger: runs every queued job, unless the scheduler was deactivated.
     */
    public static void runUiJobs(AndroidUIScheduler scheduler) {
        synchronized (scheduler.active) {
            if (scheduler.active.get()) {
                Runnable job;
                while ((job = scheduler.uiJobs.poll()) != null) {
                    job.run();
                }
            }
        }
    }
}
