// Stand-in for the base interface of a library's ValueResolver (placeholder name).
package unnamed;

public interface Resolver {
}
