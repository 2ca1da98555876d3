// Stand-in for a library's layout controller that applies invalidated changes (placeholder name).
package unnamed;

/**
 * Applies its pending changes once invalidated is set.
 */
public abstract class LayoutController {
    public boolean invalidated;

    public abstract void applyChanges();
}
