// Stand-in for the receiver of a library's bound int-consumer reference (placeholder name).
package unnamed;

/**
 * Receives the unboxed ints that an ActionInvoker in any mode other than 0 is invoked with.
 */
public interface ValueSink {
    void accept(int value);
}
