// Stand-in for React Native's Fabric ComponentFactory: where component registries register.
package com.facebook.react.fabric

class ComponentFactory {
  /** The registries registered with this factory, in order. */
  val registries = mutableListOf<String>()
}
