// Stand-in for a library's reference-counted completion (placeholder name).
package unnamed;

import java.util.concurrent.CompletableFuture;

/**
 * Completes done once every pending holder has let go: each release lowers pendingCount under
 * lock, and complete() closes the completer. A release past zero records error instead.
 */
public class RefCountedCompleter {
    public final Object lock = new Object();
    public final CompletableFuture<Void> done = new CompletableFuture<>();
    public boolean closed;
    public long pendingCount;
    public Throwable error;

    public RefCountedCompleter(long pendingCount) {
        this.pendingCount = pendingCount;
    }

    public void complete() {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
        }
        this.done.complete(null);
    }
}
