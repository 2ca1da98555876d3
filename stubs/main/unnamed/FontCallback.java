// Stand-in for androidx.core's ResourcesCompat.FontCallback under a placeholder name.
package unnamed;

import androidx.core.content.res.ResourcesCompat;

public abstract class FontCallback extends ResourcesCompat.FontCallback {
}
