// Stand-in for Compose's AndroidContentCaptureManager (placeholder name).
package unnamed;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Reports a view's semantics nodes to content capture. previousNodeIds and previousSemanticsRoot
 * hold the last pass; queued events wait in pendingEvents, and eventChannel wakes their sender.
 */
public abstract class ContentCaptureHelper {
    public final ComposeHostView view;
    public final IntHashSet previousNodeIds = new IntHashSet(0);
    public final ArrayList<ContentCaptureEvent> pendingEvents = new ArrayList<>();
    public final EventChannel eventChannel = new EventChannel();
    public long eventTimestamp;
    public Object previousSemanticsRoot;
    public boolean checkingForChanges;

    protected ContentCaptureHelper(ComposeHostView view) {
        this.view = view;
    }

    public abstract boolean isContentCaptureEnabled();

    /**
     * The current semantics nodes by id.
     */
    public abstract SparseArray<?> currentSemanticsNodes();

    public abstract void sendAppearEvents(Object node, Object previousNode);

    public abstract void processCurrentNodes(SparseArray<?> nodes);

    /**
     * Makes the current nodes and root the previous ones for the next pass.
     */
    public void updatePreviousNodes() {
        SparseArray<?> nodes = currentSemanticsNodes();
        this.previousNodeIds.clear();
        for (int index = 0; index < nodes.size(); index++) {
            this.previousNodeIds.add(nodes.keyAt(index));
        }
        this.previousSemanticsRoot = this.view.getSemanticsOwner().rootNode();
    }
}
