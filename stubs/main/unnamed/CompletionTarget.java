// Stand-in for a library's completable result (placeholder name).
package unnamed;

import java.util.concurrent.CompletableFuture;

/**
 * A result that is completed once with a value.
 */
public class CompletionTarget extends CompletableFuture<Object> {
}
