// Stand-in for a library controller that can be marked stopped (placeholder name).
package unnamed;

/**
 * A controller told whether it is stopped.
 */
public interface StatefulController {
    void setStopped(boolean stopped);
}
