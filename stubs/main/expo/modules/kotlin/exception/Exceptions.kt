// Stand-in for expo-modules-core's Exceptions: the common coded errors a module throws.
package expo.modules.kotlin.exception

object Exceptions {
  /** The module's React context is gone: the React instance was torn down. */
  class ReactContextLost : CodedException("The react context has been lost")
}
