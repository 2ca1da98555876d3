// Stand-in for Compose's Composer (placeholder name): records what composable views emit.
package unnamed;

public interface UiComposer {
    /** Records that the view class was composed with these arguments and changed flags. */
    void emit(Class<?> view, ViewOwner owner, boolean enabled, ModifierSet modifiers, int changed);
}
