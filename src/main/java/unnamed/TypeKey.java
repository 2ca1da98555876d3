/*
 * A key made of a qualified class id and a simple name. Equality needs an equal name and an equal
 * classId, where two null classIds count as equal, and hashCode agrees with that. toString renders
 * the class id with slashes in place of dots, then a slash and the name. Loading the class
 * validates NameConstants.LOCAL once.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TypeKey {
    public final QualifiedName classId;
    public final SimpleName name;

    static {
        SimpleName localName = NameConstants.LOCAL;
        QualifiedName root = QualifiedName.ROOT;
        // Runs once at class initialization; if validation throws, the class fails to initialize.
        NameChecks.validate(localName);
    }

    public TypeKey(QualifiedName classId, SimpleName name) {
        this.classId = classId;
        this.name = name;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TypeKey) {
            TypeKey typeKey = (TypeKey) obj;
            // name is dereferenced, so a null name throws NullPointerException.
            return Intrinsics.areEqual(this.classId, typeKey.classId) && this.name.equals(typeKey.name);
        }
        return false;
    }

    public final int hashCode() {
        // This is the usual 17/31 scheme: (17 * 31 + classId) * 31 * 31 + name, where 527 = 17 *
        // 31 and 961 = 31 * 31. A missing classId counts as 0, as equals allows it.
        return this.name.hashCode() + (((this.classId == null ? 0 : this.classId.hashCode()) + 527) * 961);
    }

    public final String toString() {
        // For example, raw value "a.b.Outer" with a name that prints as "inner" gives
        // "a/b/Outer/inner".
        return StringsKt.replace(this.classId.raw.value, '.', '/', false) + "/" + this.name;
    }
}
