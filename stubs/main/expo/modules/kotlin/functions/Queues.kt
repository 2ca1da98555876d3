// Stand-in for expo-modules-core's Queues: the thread an async function runs on.
package expo.modules.kotlin.functions

enum class Queues {
  /** The main (UI) thread. */
  MAIN,

  /** The modules' own background queue. */
  DEFAULT,
}
