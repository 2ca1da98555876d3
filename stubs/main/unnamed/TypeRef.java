// Stand-in for the Kotlin compiler's KotlinType (placeholder name).
package unnamed;

public interface TypeRef {
    TypeConstructorRef typeConstructor();

    boolean isError();
}
