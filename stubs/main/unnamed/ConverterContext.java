// Stand-in for expo-modules-core's AppContext as its type converters use it (placeholder name).
package unnamed;

import android.content.Context;

public interface ConverterContext {
    /** The React context of the app. */
    Context androidContext();
}
