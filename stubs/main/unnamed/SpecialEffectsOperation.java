// Stand-in for the fragment library's SpecialEffectsController.Operation (placeholder name).
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment operation that completes once every effect it waits for has completed.
 */
public class SpecialEffectsOperation {
    public final List<Object> effects = new ArrayList<>();
    public boolean completed;

    public void completeEffect(TransitionEffect effect) {
        if (this.effects.remove(effect) && this.effects.isEmpty()) {
            this.completed = true;
        }
    }
}
