// Stand-in for expo-modules-core's EventEmitter: the JavaScript side that module and view events go to.
package expo.modules.kotlin.events

interface EventEmitter {
  /** An event sent by the module named [module] through `sendEvent`. */
  fun emit(module: String, eventName: String, eventBody: Map<String, Any?>?)

  /** An event sent by the view whose tag is [viewId] through its event dispatcher. */
  fun emit(viewId: Int, eventName: String, eventBody: Map<String, Any?>?)
}
