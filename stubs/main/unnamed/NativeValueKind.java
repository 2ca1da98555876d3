// Stand-in for expo-modules-core's CppType, the JavaScript value kinds a converter expects (placeholder name).
package unnamed;

public enum NativeValueKind {
    ANY,
    INT,
    STRING,
    PRIMITIVE_ARRAY,
    DOUBLE,
    READABLE_MAP
}
