/*
 * A Resolver that turns an input and a source into a result and also takes a continuation.
 */
package unnamed;

public interface ValueResolver extends Resolver {
    Object resolve(ResolveInput input, ResolveSource source, ResolveContinuation continuation);
}
