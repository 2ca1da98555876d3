// Stand-in for Compose's AndroidTextToolbar, which holds the open text ActionMode (placeholder name).
package unnamed;

import android.view.ActionMode;

/**
 * Holds the text selection's action mode while it is shown.
 */
public class TextActionModeHost {
    public ActionMode actionMode;
}
