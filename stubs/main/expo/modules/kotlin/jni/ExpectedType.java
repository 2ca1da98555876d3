// Stand-in for expo-modules-core's jni ExpectedType.
package expo.modules.kotlin.jni;

import unnamed.NativeValueKind;

/**
 * The JavaScript value types a converter accepts, any one of possibleTypes.
 */
public final class ExpectedType {
    public final SingleType[] possibleTypes;

    public ExpectedType(NativeValueKind kind) {
        this(new SingleType(kind, null));
    }

    public ExpectedType(SingleType... possibleTypes) {
        this.possibleTypes = possibleTypes;
    }
}
