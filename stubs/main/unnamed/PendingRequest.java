// Stand-in for a library's request waiting for its result (placeholder name).
package unnamed;

/**
 * A request waiting for its result, with the builder that makes it.
 */
public class PendingRequest {
    public final Object builder;

    public PendingRequest(Object builder) {
        this.builder = builder;
    }
}
