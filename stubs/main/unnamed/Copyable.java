// Stand-in for a library's public-clone interface (placeholder name).
package unnamed;

public interface Copyable {
    Object clone();
}
