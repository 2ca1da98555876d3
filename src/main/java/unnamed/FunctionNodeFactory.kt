/*
 * Builds a FunctionNode that holds the factory's block and attaches a FunctionModifier whose
 * callback wraps that node; update only swaps the block, and equality compares blocks by
 * reference.
 */
package unnamed

internal class FunctionNodeFactory(
    val block: Function2<Any?, Any?, Any?>,
) : ModifierNodeElement() {
    override fun create(): ModifierNode {
        val node = FunctionNode()
        node.block = block
        val handle = NodeHandle(3, node)
        val delegateNode = FunctionModifier()
        delegateNode.callback = handle
        node.attach(delegateNode)
        return node
    }

    override fun update(node: ModifierNode) {
        (node as FunctionNode).block = block
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FunctionNodeFactory) return false

        // Two factories built from separate but equal lambdas are unequal here.
        return block === other.block
    }

    override fun hashCode(): Int = block.hashCode()
}
