// Stand-in for Compose's pointer-input node that a block-driven node delegates to (placeholder name).
package unnamed

/** A delegate node that calls back into its owner through [callback]. */
class FunctionModifier : ModifierNode() {
    lateinit var callback: NodeHandle
}
