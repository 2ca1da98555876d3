// Stand-in for the context a library's Measurer compares in (placeholder name).
package unnamed;

public interface MeasureContext {
}
