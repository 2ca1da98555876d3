// Stand-in for kotlin-reflect's internal descriptor helpers for reflected Java methods (placeholder name).
package unnamed;

import java.lang.reflect.Method;

import kotlin.jvm.functions.Function1;

public final class DescriptorFunctions {
    /** Maps a Method to the JVM descriptor of its return type, such as I, [I or Ljava/lang/String;. */
    public static final Function1<Object, String> RETURN_TYPE = method -> descriptor(((Method) method).getReturnType());

    private DescriptorFunctions() {
    }

    static String descriptor(Class<?> type) {
        if (type.isArray()) {
            return "[" + descriptor(type.getComponentType());
        }
        if (type.isPrimitive()) {
            if (type == boolean.class) return "Z";
            if (type == long.class) return "J";
            if (type == void.class) return "V";
            return String.valueOf(Character.toUpperCase(type.getName().charAt(0)));
        }
        return "L" + type.getName().replace('.', '/') + ";";
    }
}
