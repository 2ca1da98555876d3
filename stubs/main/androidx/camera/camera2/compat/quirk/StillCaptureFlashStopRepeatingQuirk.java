// Stand-in for CameraX camera-pipe's StillCaptureFlashStopRepeatingQuirk.
package androidx.camera.camera2.compat.quirk;

import android.os.Build;

import java.util.Locale;

/**
 * On Samsung SM-A716 devices a still capture with flash needs the repeating request stopped first.
 */
public final class StillCaptureFlashStopRepeatingQuirk {
    public static boolean isEnabled() {
        return "SAMSUNG".equals(Build.MANUFACTURER.toUpperCase(Locale.US))
                && Build.MODEL.toUpperCase(Locale.US).startsWith("SM-A716");
    }
}
