// Stand-in for expo-modules-core's Promise: how a function's answer goes back to JavaScript.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}
