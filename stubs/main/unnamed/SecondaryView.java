// Stand-in for a library's second composable view (placeholder name).
package unnamed;

public final class SecondaryView {
    private SecondaryView() {
    }

    /** Composes the view: emits it to the composer with its arguments. */
    public static void render(ViewOwner owner, boolean enabled, ModifierSet modifiers, UiComposer composer, int changed) {
        composer.emit(SecondaryView.class, owner, enabled, modifiers, changed);
    }
}
