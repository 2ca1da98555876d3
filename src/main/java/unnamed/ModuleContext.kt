package unnamed

import android.content.Context
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module

/**
 * The module's React context, which wraps the Application. Throws once the React instance is gone.
 */
internal fun Module.catalyst(): Context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
