/*
 * Holds the arguments of one view render call so the call can be replayed later with a composer.
 * Kind 0 renders through PrimaryView and every other kind through SecondaryView. Both get the same
 * owner, enabled flag, modifiers and recomputed flags.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposeLambda implements Function2 {
    public final int kind;
    public final ViewOwner owner;
    public final boolean enabled;
    public final ModifierSet modifiers;
    public final int flags;

    public ComposeLambda(ViewOwner viewOwner, boolean enabled, ModifierSet modifierSet, int flags, int kind) {
        this.kind = kind;
        this.owner = viewOwner;
        this.enabled = enabled;
        this.modifiers = modifierSet;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Only the first argument is used; the second is ignored.
        UiComposer composer = (UiComposer) obj;
        // Bit 0 is forced on in the stored flags before ChangeFlags.update, whatever value was
        // passed to the constructor.
        int changedFlags = ChangeFlags.update(this.flags | 1);
        switch (this.kind) {
            case 0:
                PrimaryView.render(this.owner, this.enabled, this.modifiers, composer, changedFlags);
                return Unit.INSTANCE;
            default:
                SecondaryView.render(this.owner, this.enabled, this.modifiers, composer, changedFlags);
                return Unit.INSTANCE;
        }
    }
}
