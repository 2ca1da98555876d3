// Stand-in for the item type that a library's bound action reference hands on (placeholder name).
package unnamed;

/**
 * An item passed to {@link ActionTarget#handle}.
 */
public interface ActionItem {
}
