// Stand-in for the items a library's Measurer compares (placeholder name).
package unnamed;

public interface MeasureItem {
}
