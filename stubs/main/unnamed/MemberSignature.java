// Stand-in for kotlin-reflect's internal JvmFunctionSignature (placeholder name).
package unnamed;

/**
 * A JVM member signature that can describe itself as descriptor text.
 */
public abstract class MemberSignature {
    public abstract String describe();
}
