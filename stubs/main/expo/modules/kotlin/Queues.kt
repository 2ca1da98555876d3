// Stand-in for expo-modules-core's Queues under its second import name (one enum, two names).
package expo.modules.kotlin

typealias Queues = expo.modules.kotlin.functions.Queues
