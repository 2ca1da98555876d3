// Stand-in for expo-modules-core's Exceptions: the coded errors modules throw by name.
package expo.modules.kotlin.exception

class Exceptions {
  /** The React context the module needs is gone. */
  class ReactContextLost : CodedException("The React context has been lost")
}
