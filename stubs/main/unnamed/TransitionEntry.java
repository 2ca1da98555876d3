// Stand-in for the fragment library's DefaultSpecialEffectsController.TransitionInfo (placeholder name).
package unnamed;

/**
 * The transition of one operation.
 */
public final class TransitionEntry {
    public final SpecialEffectsOperation operation;

    public TransitionEntry(SpecialEffectsOperation operation) {
        this.operation = operation;
    }
}
