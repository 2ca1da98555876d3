// Stand-in for the CameraX camera-pipe interop helper held in a global (placeholder name).
package unnamed

interface InteropHelper
