// Stand-in for Compose's Modifier.Node.
package unnamed

open class ModifierNode
