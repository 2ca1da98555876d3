// Stand-in for the builder a library's pending request holds (placeholder name).
package unnamed;

/**
 * Builds a request's result.
 */
public interface ResultBuilder {
}
