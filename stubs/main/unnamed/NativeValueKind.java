// Stand-in for expo-modules-core's CppType, the JavaScript value kinds a converter expects (placeholder name).
package unnamed;

public enum NativeValueKind {
    ANY,
    INT,
    LONG,
    STRING,
    PRIMITIVE_ARRAY,
    DOUBLE,
    READABLE_MAP
}
