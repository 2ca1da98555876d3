// Stand-in for Compose's block-driven modifier node (placeholder name).
package unnamed

/** A node that runs its current [block] through the delegate attached to it. */
class FunctionNode : ModifierNode() {
    lateinit var block: Function2<Any?, Any?, Any?>
    var delegate: FunctionModifier? = null

    fun attach(delegate: FunctionModifier) {
        this.delegate = delegate
    }
}
