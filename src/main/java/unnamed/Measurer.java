/*
 * Contract for an object that reports a count and compares two MeasureItems in a MeasureContext.
 */
package unnamed;

public interface Measurer {
    int getCount();

    int compare(MeasureItem first, MeasureItem second, MeasureContext context);
}
