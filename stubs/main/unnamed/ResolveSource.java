// Stand-in for the source of a library's ValueResolver (placeholder name).
package unnamed;

public interface ResolveSource {
}
