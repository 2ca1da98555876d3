// Stand-in for Compose's Modifier.Node as R8 renamed it.
package unnamed

open class mb7
