package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Both kinds take the same arguments. Kind 0 renders PrimaryView and any other kind renders
 * SecondaryView.
 */
public final class ComposeLambda implements Function2 {
    public final int kind;
    public final ViewOwner owner;
    public final boolean enabled;
    public final ModifierSet modifiers;
    public final int flags;

    public ComposeLambda(ViewOwner viewOwner, boolean z, ModifierSet modifierSet, int i, int i2) {
        this.kind = i2;
        this.owner = viewOwner;
        this.enabled = z;
        this.modifiers = modifierSet;
        this.flags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        UiComposer composer = (UiComposer) obj;
        // The lowest bit is always set on the stored flags before ChangeFlags.update. The result
        // is passed to render as its flags.
        int changedFlags = ChangeFlags.update(this.flags | 1);
        ModifierSet modifierSet = this.modifiers;
        boolean z = this.enabled;
        ViewOwner viewOwner = this.owner;
        switch (this.kind) {
            case 0:
                PrimaryView.render(viewOwner, z, modifierSet, composer, changedFlags);
                return Unit.INSTANCE;
            default:
                SecondaryView.render(viewOwner, z, modifierSet, composer, changedFlags);
                return Unit.INSTANCE;
        }
    }
}
