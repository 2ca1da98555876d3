// Stand-in for the input of a library's ValueResolver (placeholder name).
package unnamed;

public interface ResolveInput {
}
