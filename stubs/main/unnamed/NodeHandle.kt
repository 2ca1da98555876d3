// Stand-in for an R8-merged Compose lambda that calls back into a node (placeholder name).
package unnamed

/** Kind 3 runs the node's current block with the arguments it is invoked with. */
class NodeHandle(val kind: Int, val node: FunctionNode) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? =
        when (kind) {
            3 -> node.block(p1, p2)
            else -> throw IllegalStateException("No node callback of kind $kind")
        }
}
