// Stand-in for react-native-keyboard-controller's KeyboardTransitionEvent and its event names (placeholder name).
package unnamed

/**
 * A keyboard transition step of one view: the keyboard [height] in dp, [progress] from 0 (hidden)
 * to 1 (shown), the animation's [duration] and the [target] view's tag.
 */
class KeyboardTransitionEvent(
    val surfaceId: Int,
    val viewId: Int,
    val type: TransitionEventType,
    val height: Double,
    val progress: Double,
    val duration: Int,
    val target: Int,
) {
    companion object {
        @JvmField
        val defaultType = TransitionEventType.MOVE_END
    }
}

/** The kind of keyboard transition step, by its JavaScript event name. */
enum class TransitionEventType(val eventName: String) {
    MOVE_END("topKeyboardMoveEnd"),
}
