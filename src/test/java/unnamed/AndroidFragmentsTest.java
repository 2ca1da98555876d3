/*
 * Robolectric tests for four Android pieces: SessionCommand bundle round trips, a font-request
 * callback wrapper that posts its work to the main looper, EditText traversal bounded by a
 * TraversalBoundary view, and a flash-stop check that depends on the device build and a list of
 * capture requests. The callback test drains the main looper with idle() before each assertion,
 * because the wrapper's results only appear after posted work runs. The flash test changes the
 * reported build through ShadowBuild partway through, so the first assertion sees the default
 * device.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidFragmentsTest {
    /**
     * Implements TraversalBoundary so that the traversal test has a boundary around a, disabled
     * and group, while outside stays beyond it.
     */
    static final class Boundary extends FrameLayout implements TraversalBoundary {
        Boundary(Context context) {
            super(context);
        }
    }

    @Test
    public void sessionCommandBundleRoundTrip() {
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        // extras is changed after construction, yet the round trip still reads "v", so the command
        // keeps the values it had when built.
        SessionCommand custom = new SessionCommand("act", extras);
        extras.putString("k", "changed");
        SessionCommand back = SessionCommand.fromBundle(custom.toBundle());
        assertEquals(custom, back);
        assertEquals("v", back.customExtras.getString("k"));
        // A command built from a code alone comes back with that code and an empty custom action.
        SessionCommand coded = SessionCommand.fromBundle(new SessionCommand(40010).toBundle());
        assertEquals(40010, coded.commandCode);
        assertEquals("", coded.customAction);
        Bundle actionOnly = new Bundle();
        actionOnly.putString(SessionCommand.KEY_CUSTOM_ACTION, "act");
        // A bundle holding only the custom action decodes to empty extras rather than null.
        assertTrue(SessionCommand.fromBundle(actionOnly).customExtras.isEmpty());
        // Code 0 is rejected, and a bundle with neither code nor action throws
        // NullPointerException on decode.
        assertThrows(IllegalArgumentException.class, () -> new SessionCommand(0));
        assertThrows(NullPointerException.class, () -> SessionCommand.fromBundle(new Bundle()));
        assertEquals(List.of(40010), SessionCommand.LIBRARY_COMMAND_CODE);
        assertEquals(List.of(50000, 50001, 50002, 50003, 50004, 50005, 50006), SessionCommand.PLAYER_COMMANDS);
    }

    @Test
    public void fontCallbackStylesTypefaceOrReportsFailure() {
        TextViewHolder holder = new TextViewHolder();
        holder.textStyle = Typeface.BOLD;
        List<Object> calls = new ArrayList<>();
        FontRequestCallbackWrapper wrapper = new FontRequestCallbackWrapper(holder, new ResultCallback() {
            public void onFailure(int reason) {
                calls.add(reason);
            }

            public void onSuccess(Typeface typeface, boolean fromCache) {
                calls.add(List.of(holder.fontLoadDone, typeface, fromCache));
            }
        });
        // The success call posts its work; after idle() the holder's typeface carries the BOLD
        // style taken from textStyle. The callback then receives fontLoadDone already true, that
        // styled typeface, and fromCache false.
        wrapper.callbackSuccessAsync(Typeface.SANS_SERIF, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Typeface.BOLD, holder.typeface.getStyle());
        assertEquals(List.of(List.of(true, holder.typeface, false)), calls);
        // fontLoadDone is reset so the failure path is seen to set it again; the reason -3 reaches
        // onFailure unchanged.
        holder.fontLoadDone = false;
        wrapper.callbackFailAsync(-3, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(holder.fontLoadDone);
        assertEquals(-3, calls.get(1));
    }

    @Test
    public void editTextTraversalStaysInsideBoundary() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(context);
        Boundary boundary = new Boundary(context);
        LinearLayout group = new LinearLayout(context);
        EditText a = new EditText(context);
        EditText disabled = new EditText(context);
        EditText b = new EditText(context);
        EditText outside = new EditText(context);
        disabled.setEnabled(false);
        group.addView(b);
        boundary.addView(a);
        boundary.addView(disabled);
        boundary.addView(group);
        // Tree: root holds boundary and outside; boundary holds a, disabled and group; group holds
        // b.
        root.addView(boundary);
        root.addView(outside);
        // Forward from a skips the disabled field and descends into group to reach b; forward from
        // b finds nothing, because outside lies beyond the boundary.
        assertSame(b, EditTextTraversalKt.findNextEditText(a, 1));
        assertSame(a, EditTextTraversalKt.findNextEditText(b, -1));
        assertNull(EditTextTraversalKt.findNextEditText(b, 1));
        // Backward from outside also finds nothing, because the search does not enter the
        // boundary's contents.
        assertNull(EditTextTraversalKt.findNextEditText(outside, -1));
        // Searching from root finds outside rather than a, so the boundary's children are not
        // visited.
        assertSame(outside, EditTextTraversalKt.findEditTextIn(root, 1));
        ArrayList<EditText> found = new ArrayList<>();
        // Both calls append to the same list: from root only outside is collected, then group adds
        // b.
        EditTextTraversalKt.collectEditTexts(root, found);
        EditTextTraversalKt.collectEditTexts(group, found);
        assertEquals(List.of(outside, b), found);
    }

    @Test
    public void flashStopWorkaroundNeedsQuirkFlashAndAeFlash() {
        // The first request carries a flash setting but no AE mode, and the second sets AE
        // auto-flash with no flash setting; the check passes only with both present.
        ArrayList<CaptureRequestConfig> requests = new ArrayList<>(List.of(
                new CaptureRequestConfig(Map.of(), new CaptureRequestConfig.Flash(2)),
                new CaptureRequestConfig(Map.<CaptureRequest.Key<?>, Object>of(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH), null)));
        ArrayList<CaptureRequestConfig> noAeFlash = new ArrayList<>(List.of(
                new CaptureRequestConfig(Map.<CaptureRequest.Key<?>, Object>of(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON), new CaptureRequestConfig.Flash(2))));
        // With the default build the check fails even though the requests qualify.
        assertFalse(AsyncInteropUtilsKt.needsFlashStopWorkaround(requests));
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-A716B");
        assertTrue(AsyncInteropUtilsKt.needsFlashStopWorkaround(requests));
        // AE mode ON is not auto-flash, so a flash setting alone does not qualify.
        assertFalse(AsyncInteropUtilsKt.needsFlashStopWorkaround(noAeFlash));
        // The auto-flash request alone, without the request carrying the flash setting, does not
        // qualify either.
        assertFalse(AsyncInteropUtilsKt.needsFlashStopWorkaround(new ArrayList<>(requests.subList(1, 2))));
    }
}
