// Stand-in for Compose's Modifier as a library's composable views take it (placeholder name).
package unnamed;

public interface ModifierSet {
}
