// Stand-in for Compose's PointerEventPass.
package unnamed

enum class PointerEventPass {
    Initial,
    Main,
    Final,
}
