/*
 * Drives SwitchRunnable, which takes a kind number and two arguments, and checks what each kind
 * does to those arguments under Robolectric. The keyboard kind is observed through a recording
 * EventSink that appends everything it is sent to one ordered list, so assertions check both
 * content and order. The other kinds act on real TextView, EditText and service objects, or on
 * lambdas that append to a local list.
 */
package unnamed

import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowInsets
import android.widget.EditText
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.bridge.WritableMap
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Kinds 2, 7–11 and 13: view, keyboard, callback and job tasks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ViewKindsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Emitted events land as name-to-map pairs and dispatched transition events as themselves, in
     * the order they were sent; each test reads them by index.
     */
    private val sent = mutableListOf<Any>()
    private val sink = object : EventSink {
        override fun emit(eventName: String, params: WritableMap) { sent += eventName to params.toHashMap() }
        override fun dispatchEvent(event: KeyboardTransitionEvent) { sent += event }
    }

    /** A view whose window shows a keyboard of 600 px over a 100 px navigation bar, or none. */
    private fun keyboardView(shown: Boolean) = object : View(context) {
        // Only the ime visibility and bottom inset change with shown; the navigation bar stays at
        // 100 px, so a shown keyboard is expected to report 600 − 100 = 500 px.
        override fun getRootWindowInsets(): WindowInsets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, if (shown) 600 else 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 100))
            .setVisible(WindowInsetsCompat.Type.ime(), shown)
            .build().toWindowInsets()!!
    }.apply { id = 42 }

    @Test
    fun keyboardEndSendsDidShowTransitionAndEndedEventsAfterPendingWork() {
        // Surface id 3 here and view id 42 from keyboardView reappear in the transition event and
        // in the ended tags.
        val manager = KeyboardAnimationManager(keyboardView(true), sink, 3)
        manager.currentProgress = 250
        manager.targetProgress = 7
        // Pending work is expected to run before any event is sent, so its marker lands at index
        // 0.
        manager.pendingWork = Runnable { sent += "pending" }
        SwitchRunnable(11, manager, object : TransitionListener {}).run()

        assertEquals("pending", sent[0])
        assertEquals("KeyboardController::keyboardDidShow" to hashMapOf<String, Any>("height" to 500.0), sent[1])
        val event = sent[2] as KeyboardTransitionEvent
        // Duration 250 and target 7 are the currentProgress and targetProgress set above; progress
        // is 1.0 because the keyboard is shown.
        assertEquals(listOf(3, 42, 500.0, 1.0, 250, 7), listOf(event.surfaceId, event.viewId, event.height, event.progress, event.duration, event.target))
        assertEquals("topKeyboardMoveEnd", event.type.eventName)
        assertEquals("onUserDrivenAnimationEnded" to hashMapOf<String, Any>("tags" to arrayListOf(42)), sent[3])
        assertEquals(4, sent.size)
        assertTrue(manager.keyboardVisible)
        assertEquals(500.0, manager.lastKeyboardHeight, 0.0)
        // Ending resets currentProgress to 0 while keeping the visible state and the 500 px
        // height.
        assertEquals(0, manager.currentProgress)
    }

    @Test
    fun keyboardEndOfHiddenOrTrackedTransition() {
        val hidden = KeyboardAnimationManager(keyboardView(false), sink, 3)
        SwitchRunnable(11, hidden, object : TransitionListener {}).run()
        assertEquals("KeyboardController::keyboardDidHide" to hashMapOf<String, Any>("height" to 0.0), sent[0])
        // With no keyboard the reported height is 0 and the event's progress is 0.0 rather than
        // 1.0.
        assertEquals(0.0, (sent[1] as KeyboardTransitionEvent).progress, 0.0)

        sent.clear()
        val tracked = object : TransitionListener {}
        val manager = KeyboardAnimationManager(keyboardView(true), sink, 3)
        manager.transitionListeners += tracked
        manager.currentProgress = 250
        manager.activeTransition = tracked
        // When the ending listener is the active transition, no event is sent: the manager only
        // clears its progress, active transition and listener list, leaving keyboardVisible as it
        // was.
        SwitchRunnable(11, manager, tracked).run()
        assertEquals(emptyList<Any>(), sent)
        assertEquals(0, manager.currentProgress)
        assertNull(manager.activeTransition)
        assertTrue(manager.transitionListeners.isEmpty())
        assertTrue(manager.keyboardVisible)
    }

    @Test
    fun textFitSetsChangedMaxLinesAndRefitsUnlockedSize() {
        // The height is ten lines plus 5 px, so kind 9 should fit exactly 10 lines, dropping the
        // partial one.
        val view = TextView(context).apply { layout(0, 0, 200, 10 * lineHeight + 5) }
        val helper = TextFitHelper(view)
        helper.targetTextSize = 20f
        SwitchRunnable(9, helper, view).run()
        assertEquals(10, view.maxLines)
        assertEquals(20f, view.textSize, 0f)

        // Once sizeLocked is set, a new target is ignored and the 20f size from the first run
        // stays.
        helper.sizeLocked = true
        helper.targetTextSize = 30f
        SwitchRunnable(9, helper, view).run()
        assertEquals(20f, view.textSize, 0f)
    }

    @Test
    fun watcherRemovalCallbacksAndJobFinished() {
        val edit = EditText(context)
        var changes = 0
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { changes++ }
        }
        edit.addTextChangedListener(watcher)
        // Kind 2 detaches the watcher, so the later setText must not reach afterTextChanged.
        SwitchRunnable(2, edit, watcher).run()
        edit.setText("x")
        assertEquals(0, changes)

        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val got = mutableListOf<Any>()
        // Kind 7 calls every callback in the list with the same bitmap, in list order; kinds 8 and
        // 13 call one callback with their second argument.
        SwitchRunnable(7, listOf<(Bitmap) -> Unit>({ got += "a" to it }, { got += "b" to it }), bitmap).run()
        val drawable = ColorDrawable()
        SwitchRunnable(8, { d: Drawable -> got += d }, drawable).run()
        SwitchRunnable(13, { r: List<String> -> got.add(r) }, arrayListOf("one", "two")).run()
        assertEquals(listOf("a" to bitmap, "b" to bitmap, drawable, listOf("one", "two")), got)

        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        // Kind 10 needs no second argument and reports the job finished without asking to
        // reschedule.
        SwitchRunnable(10, service, null).run()
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }
}
