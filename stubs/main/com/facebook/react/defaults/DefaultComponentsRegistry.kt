// Stand-in for React Native's DefaultComponentsRegistry: registers the default Fabric components with a factory.
package com.facebook.react.defaults

import com.facebook.react.fabric.ComponentFactory

object DefaultComponentsRegistry {
  @JvmStatic
  fun register(componentFactory: ComponentFactory) {
    componentFactory.registries.add("DefaultComponentsRegistry")
  }
}
