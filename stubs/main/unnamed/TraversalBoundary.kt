// Stand-in for keyboard-controller's KeyboardToolbarGroupReactViewGroup as a marker (placeholder name).
package unnamed

/** A container that keeps EditText traversal inside it. */
interface TraversalBoundary
