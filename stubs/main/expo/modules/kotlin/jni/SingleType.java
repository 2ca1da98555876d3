// Stand-in for expo-modules-core's jni SingleType.
package expo.modules.kotlin.jni;

import unnamed.NativeValueKind;

/**
 * One JavaScript value type, with the expected types of its elements for arrays (or null).
 */
public final class SingleType {
    public final NativeValueKind kind;
    public final ExpectedType[] parameterTypes;

    public SingleType(NativeValueKind kind, ExpectedType[] parameterTypes) {
        this.kind = kind;
        this.parameterTypes = parameterTypes;
    }
}
