/*
 * Captures a class's declared methods in a sorted order that is fixed at construction. It then
 * renders them as one descriptor string shaped like a constructor.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import kotlin.collections.ArraysKt;

public final class ClassSignature extends MemberSignature {
    public final List methods;

    public ClassSignature(Class cls) {
        super();
        Method[] declaredMethods = cls.getDeclaredMethods();
        IndexedComparator comparator = new IndexedComparator(24);
        // An empty method array skips the copy and the sort and becomes an empty list.
        if (declaredMethods.length != 0) {
            declaredMethods = Arrays.copyOf(declaredMethods, declaredMethods.length);
            ArraysKt.sortWith(declaredMethods, comparator);
        }
        this.methods = Arrays.asList(declaredMethods);
    }

    @Override
    public final String describe() {
        // Each method is mapped through RETURN_TYPE, and the results are joined with no separator
        // between the "<init>(" prefix and the ")V" suffix.
        return JoinOps.join(this.methods, "", "<init>(", ")V", DescriptorFunctions.RETURN_TYPE, 24);
    }
}
