// Stand-in for the continuation a library's suspend ValueResolver takes (placeholder name).
package unnamed;

public interface ResolveContinuation {
}
