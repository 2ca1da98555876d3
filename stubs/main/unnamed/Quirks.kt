// Stand-in for CameraX's device quirks registry (placeholder name).
package unnamed

import androidx.camera.camera2.compat.quirk.StillCaptureFlashStopRepeatingQuirk

/** The quirks that apply to a device. */
class Quirks(private val quirks: List<Any>) {
    /** The quirk of this class, or null when it does not apply. */
    fun <T> get(quirkClass: Class<T>): T? = quirks.firstOrNull { quirkClass.isInstance(it) }?.let(quirkClass::cast)

    companion object {
        /** The quirks of the device the app runs on, read from its build properties. */
        @JvmStatic
        fun current(): Quirks =
            Quirks(if (StillCaptureFlashStopRepeatingQuirk.isEnabled()) listOf(StillCaptureFlashStopRepeatingQuirk()) else emptyList())
    }
}
