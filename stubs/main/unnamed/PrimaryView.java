// Stand-in for a library's first composable view (placeholder name).
package unnamed;

public final class PrimaryView {
    private PrimaryView() {
    }

    /** Composes the view: emits it to the composer with its arguments. */
    public static void render(ViewOwner owner, boolean enabled, ModifierSet modifiers, UiComposer composer, int changed) {
        composer.emit(PrimaryView.class, owner, enabled, modifiers, changed);
    }
}
