// Stand-in for kotlin.jvm.internal.Reflection's factory under a placeholder name.
package unnamed;

import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

public final class ClassLookup {
    public static final ClassLookup factory = new ClassLookup();

    private ClassLookup() {
    }

    public KClass kotlinClass(Class type) {
        return Reflection.getOrCreateKotlinClass(type);
    }
}
