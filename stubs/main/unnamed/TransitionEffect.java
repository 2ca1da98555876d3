// Stand-in for the fragment library's DefaultSpecialEffectsController.TransitionEffect (placeholder name).
package unnamed;

import java.util.List;

/**
 * One transition run for a group of operations, one entry each.
 */
public final class TransitionEffect {
    public final List<TransitionEntry> transitionInfos;

    public TransitionEffect(List<TransitionEntry> transitionInfos) {
        this.transitionInfos = transitionInfos;
    }
}
