// Stand-in for Compose's AndroidComposeViewAccessibilityDelegateCompat (placeholder name).
package unnamed;

/**
 * Reports semantics changes of its view to accessibility; checkingForSemanticsChanges is true while
 * a check is scheduled.
 */
public abstract class SemanticsAccessibilityDelegate {
    public final ComposeHostView view;
    public boolean checkingForSemanticsChanges;

    protected SemanticsAccessibilityDelegate(ComposeHostView view) {
        this.view = view;
    }

    public abstract void checkForSemanticsChanges();
}
