// Stand-in for the owner argument of a library's composable views (placeholder name).
package unnamed;

public interface ViewOwner {
}
