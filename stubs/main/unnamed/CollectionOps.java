// Stand-in for kotlin.collections.CollectionsKt.collectionSizeOrDefault under a placeholder name.
package unnamed;

import kotlin.collections.CollectionsKt;

public final class CollectionOps {
    private CollectionOps() {
    }

    public static int sizeOrDefault(Iterable iterable, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(iterable, defaultSize);
    }
}
