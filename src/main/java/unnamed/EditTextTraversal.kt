package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

/** Suspends until no pointer of the current event is pressed, awaiting further events on [pass]. */
suspend fun awaitAllPointersUp(
    scope: AwaitPointerEventScope,
    pass: PointerEventPass,
) {
    var changes: List<PointerInputChange> = scope.node.currentEvent.changes
    // Events are re-read from pass while any change is pressed; if none is, this returns at once.
    while (changes.any { it.pressed }) {
        changes = scope.awaitPointerEvent(pass).changes
    }
}

/** Runs [block] repeatedly inside the pointer event scope of [scope] while the calling coroutine is active. */
suspend fun collectInContext(
    scope: PointerInputScope,
    block: suspend AwaitPointerEventScope.() -> Unit,
) {
    // The caller's context is captured outside awaitPointerEventScope, so the loop stops when the
    // calling coroutine is cancelled.
    val context = coroutineContext
    (scope as SuspendingPointerInputModifierNode).awaitPointerEventScope {
        while (context.isActive) {
            block()
        }
    }
}

/**
 * Searches the siblings after ([direction] > 0) or before [view] for an enabled `EditText`,
 * moving up to the parent until a [TraversalBoundary] container is reached.
 */
fun findNextEditText(
    view: View,
    direction: Int,
): EditText? {
    val parent = view.parent as? ViewGroup ?: return null
    var index = parent.indexOfChild(view)
    if (direction > 0) {
        index++
    } else {
        index--
    }
    // end is exclusive. For example, with 3 children and view at index 1, a forward search checks
    // index 2 only.
    val end = if (direction > 0) parent.childCount else -1
    while (index != end) {
        val child = parent.getChildAt(index)
        findEditTextIn(child, direction)?.let { return it }
        index += direction
    }

    // The climb stops at a TraversalBoundary parent or at a parent that is not a ViewGroup.
    if (parent !is TraversalBoundary) {
        return findNextEditText(parent, direction)
    }
    return null
}

/** Depth-first search through the [view] subtree for an enabled `EditText`, or `null`. */
fun findEditTextIn(
    view: View,
    direction: Int,
): EditText? {
    if (view is EditText && view.isEnabled) return view
    // A boundary's subtree is never searched, which keeps traversal inside its container.
    if (view is ViewGroup && view !is TraversalBoundary) {
        val range =
            if (direction > 0) {
                0 until view.childCount
            } else {
                view.childCount - 1 downTo 0
            }
        for (j in range) {
            findEditTextIn(view.getChildAt(j), direction)?.let { return it }
        }
    }
    return null
}

fun collectEditTexts(
    view: View,
    out: ArrayList<EditText>,
) {
    if (view is EditText && view.isEnabled) {
        out.add(view)
        return
    }
    // A boundary passed in as the root is skipped too, so nothing inside it is collected.
    if (view !is ViewGroup || view is TraversalBoundary) return
    val count = view.childCount
    for (j in 0 until count) {
        collectEditTexts(view.getChildAt(j), out)
    }
}
