/*
 * An immutable value pairing a float distance with two facets. equals, hashCode and toString are
 * built over all three fields in order, so swapping f1 and f2 gives an unequal value.
 */
package unnamed;

public final class DistanceVertex {
    public final float distance;
    public final Facet f1;
    public final Facet f2;

    public DistanceVertex(float distance, Facet f1, Facet f2) {
        this.distance = distance;
        this.f1 = f1;
        this.f2 = f2;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            // Float.compare makes a NaN distance equal another NaN and keeps 0.0 apart from -0.0.
            // f1 and f2 are dereferenced, so null facets throw NullPointerException here and in
            // hashCode.
            return (obj instanceof DistanceVertex) && Float.compare(this.distance, ((DistanceVertex) obj).distance) == 0 && this.f1.equals(((DistanceVertex) obj).f1) && this.f2.equals(((DistanceVertex) obj).f2);
        }
        return true;
    }

    public final int hashCode() {
        // Standard 31-multiplier fold: (hash(distance) * 31 + hash(f1)) * 31 + hash(f2).
        return this.f2.hashCode() + ((this.f1.hashCode() + (Float.hashCode(this.distance) * 31)) * 31);
    }

    public final String toString() {
        return "DistanceVertex(distance=" + this.distance + ", f1=" + this.f1 + ", f2=" + this.f2 + ')';
    }
}
