// Stand-in for CameraX camera-pipe's capture request settings (placeholder name).
package unnamed

import android.hardware.camera2.CaptureRequest

/** The settings of one capture request: its flash mode, if set, and its camera2 parameters. */
class CaptureRequestConfig(
    val params: Map<CaptureRequest.Key<*>, Any?>,
    val flash: Flash? = null,
) {
    class Flash(val mode: Int)
}
