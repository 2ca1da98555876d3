// Stand-in for Compose's PointerEventPass as R8 renamed it.
package unnamed

enum class vc8 {
    Initial,
    Main,
    Final,
}
