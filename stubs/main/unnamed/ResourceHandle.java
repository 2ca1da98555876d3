// Stand-in for a library's releasable resource (placeholder name).
package unnamed;

/**
 * A resource that is given back with release.
 */
public interface ResourceHandle {
    void release();
}
