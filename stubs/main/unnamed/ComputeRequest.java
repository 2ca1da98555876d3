// Stand-in for the request a library's result computer takes (placeholder name).
package unnamed;

/**
 * The input of a ResultComputer.
 */
public interface ComputeRequest {
}
