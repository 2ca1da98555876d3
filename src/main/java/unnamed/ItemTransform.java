/*
 * A ListBackedTransform that turns a TypeSource into a TypeRef by applying the mapper function
 * given at construction. transform returns the mapped type itself on every path: error types
 * return at once, and the classifier and builtin-name checks that follow do not replace it.
 */
package unnamed;

import java.util.List;

import kotlin.jvm.functions.Function1;

public class ItemTransform extends ListBackedTransform {
    public final Function1 mapper;

    public ItemTransform(List list, Function1 mapper) {
        super(list);
        this.mapper = mapper;
    }

    @Override
    public final TypeRef transform(TypeSource source) {
        // The mapper's result is cast, so a result that is not a TypeRef throws ClassCastException
        // here.
        TypeRef type = (TypeRef) this.mapper.invoke(source);
        // Error types return before typeConstructor() is read.
        if (TypeHelpers.isErrorType(type)) {
            return type;
        }
        ClassifierRef classifier = type.typeConstructor().declaration();
        if (classifier == null || TypeHelpers.asClassDescriptor(classifier) == null) {
            if (TypeHelpers.hasFqName(type, BuiltinNames.ANY.fqName)) {
                return type;
            }
            if (TypeHelpers.hasFqName(type, BuiltinNames.NOTHING.fqName)) {
                return type;
            }
            if (TypeHelpers.hasFqName(type, BuiltinNames.UNIT.fqName)) {
                return type;
            }
            TypeHelpers.hasFqName(type, BuiltinNames.ARRAY.fqName);
            return type;
        }
        return type;
    }
}
