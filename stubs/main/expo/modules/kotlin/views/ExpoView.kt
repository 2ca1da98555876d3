// Stand-in for expo-modules-core's ExpoView: the base of a module's native view.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

/**
 * A LinearLayout owned by a module. React Native lays out its children itself unless
 * [shouldUseAndroidLayout] is true, in which case a layout request measures and lays the view out again
 * at its current size.
 */
open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  open val shouldUseAndroidLayout: Boolean = false

  override fun requestLayout() {
    super.requestLayout()
    @Suppress("SENSELESS_COMPARISON")
    if (appContext != null && shouldUseAndroidLayout) {
      post {
        measure(
          MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        layout(left, top, right, bottom)
      }
    }
  }
}
