// Stand-in for Compose's PointerInputScope as R8 renamed it.
package unnamed

interface hd8
