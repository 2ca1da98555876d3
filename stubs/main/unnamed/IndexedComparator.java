// Stand-in for R8-merged Kotlin comparator lambdas, selected by kind (placeholder name).
package unnamed;

import java.lang.reflect.Method;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Kind 24 orders reflected methods by name.
 */
public final class IndexedComparator implements Comparator<Object> {
    public final int kind;

    public IndexedComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 24:
                return ComparisonsKt.compareValues(((Method) a).getName(), ((Method) b).getName());
            default:
                throw new IllegalStateException("No comparator of kind " + kind);
        }
    }
}
