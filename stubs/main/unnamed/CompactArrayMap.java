// Stand-in for androidx.collection.SimpleArrayMap under a placeholder name.
package unnamed;

import androidx.collection.SimpleArrayMap;

public class CompactArrayMap extends SimpleArrayMap<Object, Object> {
}
