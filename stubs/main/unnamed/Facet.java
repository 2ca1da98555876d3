// Stand-in for graphics-shapes' ProgressableFeature as DistanceVertex holds it (placeholder name).
package unnamed;

public interface Facet {
}
