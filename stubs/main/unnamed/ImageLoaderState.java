// Stand-in for an image loader's state with its pending loads (placeholder name).
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * An image loader's state: its registry of loads still pending, by image uri.
 */
public class ImageLoaderState {
    public final Registry registry = new Registry();

    public static final class Registry {
        public final Map<String, PendingLoad> pendingLoads = new HashMap<>();
    }
}
