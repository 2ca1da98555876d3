/*
 * Tests TaskRunner, which takes an integer kind and a target and on run() carries out that kind's
 * action on the target. Targets are small objects that append to the shared log list, and most
 * tests finish by comparing the whole log, so the order of runs matters. The spring test drives
 * SpringMotion frames through a paused Choreographer by idling the main looper. Other tests check
 * the state left on each target, such as cleared fields, cancelled scopes or completed futures.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.util.FloatProperty
import android.util.SparseArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import com.google.android.material.carousel.CarouselLayoutManager
import com.swmansion.reanimated.css.CSSPlatformTransitionsManager
import com.swmansion.worklets.AndroidUIScheduler
import io.github.expo.kolibri.Cleaner
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** TaskRunner's library kinds (13 and 14 run through VoiceAudioModuleTest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TaskRunnerKindsTest {
    /**
     * Shared by every target in a test; the expected lists at the end of each test depend on the
     * order of runs.
     */
    private val log = mutableListOf<Any?>()

    /**
     * The property keeps the value in element 0 and logs every write, so the spring's overshoot
     * can be checked afterwards.
     */
    private val position = object : FloatProperty<FloatArray>("x") {
        override fun setValue(target: FloatArray, value: Float) { target[0] = value; log += value }
        override fun get(target: FloatArray) = target[0]
    }

    @Test
    fun springFramesSettleOnTheTargetAndStopTheLoop() {
        // While paused, frames advance only when the test idles the main looper.
        ShadowChoreographer.setPaused(true)
        val handler = SpringMotion.animationHandler()
        // The springs differ only in target and in the zeta argument: 0.2 bounces, 1.0 and 2.0 do
        // not.
        fun motion(box: FloatArray, to: Double, zeta: Double) = SpringMotion(box, position, SpringModel(to, 1500.0, zeta, 0.01, 0.6))
        val box = floatArrayOf(0f)
        val endBox = floatArrayOf(0f)
        val bouncy = motion(box, 100.0, 0.2)
        // An end request with a pending position moves the spring straight to 40 on the next
        // frame.
        val ended = motion(endBox, 10.0, 1.0).apply { pendingPosition = 40f; endRequested = true }
        val waiting = motion(floatArrayOf(5f), 5.0, 2.0)
        handler.animations += listOf(bouncy, ended, waiting)
        // A start time of Long.MAX_VALUE keeps this spring from ever becoming due.
        handler.delayedStartTimes.put(waiting, Long.MAX_VALUE)
        // The listener is installed so the test can see it removed once no animations remain.
        handler.durationScaleHolder.listener = DurationScaleListener(handler)

        handler.frameRunnable.run()
        val frame = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        frame()
        // The end request jumps to its pending position; the waiting spring is left alone.
        assertEquals(listOf(bouncy, waiting), handler.animations)
        assertEquals(40f, endBox[0])
        // A spring that is still waiting to start never gets a frame time.
        assertEquals(0L, waiting.lastFrameTime)

        handler.delayedStartTimes.clear()
        waiting.endRequested = true
        // 250 frames of 16 ms cover about four seconds, enough for the bouncy spring to settle.
        repeat(250) { frame() }
        // With zeta 0.2 the spring overshoots its target of 100 to above 120 before settling.
        assertTrue(log.filterIsInstance<Float>().max() > 120f)
        assertEquals(100f, box[0])
        assertTrue(handler.animations.isEmpty())
        assertNull(handler.durationScaleHolder.listener)
        // With a zero duration scale the spring settles in one step.
        handler.durationScale = 0f
        handler.animations += bouncy
        bouncy.spring.finalPosition = -3.0
        // A non-zero last frame time makes this run count as a continuing frame.
        bouncy.lastFrameTime = 1L
        handler.frameRunnable.run()
        // At duration scale 0 the spring jumps straight to its final position of -3.
        assertEquals(-3f, box[0])
    }

    @Test
    fun completerCompletesAtZeroAndRecordsAnUnderflow() {
        // Starting at 2, the second run completes the future; a third run does not set error.
        val completer = RefCountedCompleter(2)
        TaskRunner(6, completer).run()
        assertFalse(completer.done.isDone)
        TaskRunner(6, completer).run()
        assertTrue(completer.done.isDone)
        TaskRunner(6, completer).run()
        assertNull(completer.error)

        val underflow = RefCountedCompleter(0)
        // Counting down from zero records an IllegalStateException and never completes.
        TaskRunner(6, underflow).run()
        assertTrue(underflow.error is IllegalStateException)
        assertFalse(underflow.done.isDone)
    }

    @Test
    fun semanticsChecksReportDisappearedNodesOnce() {
        val view = object : ComposeHostView {
            override fun measureAndLayout(sendPointerUpdate: Boolean) { log += "layout" }
            override fun getSemanticsOwner() = ComposeHostView.SemanticsOwner { "root" }
        }
        val delegate = object : SemanticsAccessibilityDelegate(view) {
            // This throws once the log holds more than two entries, so the first run passes and
            // the second fails.
            override fun checkForSemanticsChanges() { log += "check"; if (log.size > 2) throw IOException() }
        }
        delegate.checkingForSemanticsChanges = true
        TaskRunner(1, delegate).run()
        assertFalse(delegate.checkingForSemanticsChanges)
        delegate.checkingForSemanticsChanges = true
        assertThrows(IOException::class.java) { TaskRunner(1, delegate).run() }
        // When the check throws, the flag stays set.
        assertTrue(delegate.checkingForSemanticsChanges)

        // The current nodes are ids 2, 5 and 21; the previous ids are 1 to 20 without 7.
        val current = SparseArray<String>().apply { put(2, "b"); put(5, "e"); put(21, "u") }
        var enabled = false
        val capture = object : ContentCaptureHelper(view) {
            override fun isContentCaptureEnabled() = enabled
            override fun currentSemanticsNodes() = current
            override fun sendAppearEvents(node: Any?, previousNode: Any?) { log += node to previousNode }
            override fun processCurrentNodes(nodes: SparseArray<*>) { log += nodes.size() }
        }
        (1..20).forEach { capture.previousNodeIds.add(it) }
        capture.previousNodeIds.remove(7)
        capture.eventTimestamp = 99L
        capture.checkingForChanges = true
        // While capture is disabled the run queues no events.
        TaskRunner(2, capture).run()
        assertTrue(capture.pendingEvents.isEmpty())
        enabled = true
        log.clear()
        TaskRunner(2, capture).run()
        // The run lays out, sends appear events for the root with no previous node, and then
        // processes the three current nodes.
        assertEquals(listOf("layout", "root" to null, 3), log)
        // Disappear events go to the previous ids missing from the current nodes: 1 to 20 without
        // 2, 5 and 7, 17 ids; the new id 21 gets none.
        assertEquals((1..20) - setOf(2, 5, 7), capture.pendingEvents.map { it.id }.sorted())
        assertTrue(capture.pendingEvents.all { it.type == ContentCaptureEventType.VIEW_DISAPPEAR && it.timestamp == 99L })
        // Queuing the events also sends a signal on the event channel.
        assertTrue(capture.eventChannel.channel.tryReceive().isSuccess)
        assertFalse(capture.checkingForChanges)
    }

    @Test
    fun callbackKindsReachTheirTargets() {
        TaskRunner(0, DeferredTask { log += "deferred" }).run()
        // Exceptions from a deferred task reach the caller of run().
        assertThrows(IOException::class.java) { TaskRunner(0, DeferredTask { throw IOException() }).run() }
        val mode = Robolectric.buildActivity(Activity::class.java).setup().get().startActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = true
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = true
            override fun onDestroyActionMode(mode: ActionMode) { log += "finish" }
        })
        // A host with no action mode does nothing; the next run finishes the mode, which logs
        // finish.
        TaskRunner(3, TextActionModeHost()).run()
        TaskRunner(3, TextActionModeHost().apply { actionMode = mode }).run()
        val watcher = PlaybackStateWatcher { state, play -> log += state to play }
        // The two watcher runs add one entry between them, 3 to false.
        TaskRunner(7, watcher).run()
        watcher.state.active = true
        TaskRunner(7, watcher).run()
        TaskRunner(object : IdleHandle {}, true).run()
        // Kind 10 fails with a NullPointerException when the target is null.
        assertThrows(NullPointerException::class.java) { TaskRunner(10, null).run() }
        TaskRunner(11, ResultDispatcher { code, action -> log += code to action.index }).run()
        TaskRunner(20, StatefulController { log += "stopped $it" }).run()
        // A holder with no callback is skipped without error.
        TaskRunner(27, CallbackHolder(null)).run()
        TaskRunner(27, CallbackHolder(VoidFunction { log += "callback" })).run()
        val pending = PendingRunnableHolder().apply { pendingRunnable = Runnable { log += "pending" } }
        TaskRunner(21, pending).run()
        // The pending runnable runs once and is then cleared, so the second run adds nothing.
        TaskRunner(21, pending).run()
        val target = CompletionTarget()
        TaskRunner(26, target).run()
        // Kind 26 completes the target with a null result.
        assertTrue(target.isDone && target.get() == null)
        val layout = object : LayoutController() { override fun applyChanges() { log += "applied $invalidated" } }
        // Kind 99 reaches applyChanges, which sees invalidated set to true.
        TaskRunner(99, layout).run()
        assertEquals(
            listOf("deferred", "finish", 3 to false, -1 to 20, "stopped true", "callback", "pending", "applied true"),
            log,
        )
        assertNull(pending.pendingRunnable)
    }

    @Test
    fun scopeSourceAndCaptureKinds() {
        val scopes = listOf(CoroutineScope(Job()), CoroutineScope(Job()))
        TaskRunner(8, ScopeOwner(scopes[0])).run()
        TaskRunner(15, ScopedWorker(scopes[1])).run()
        // Kinds 8 and 15 each cancel their owner's scope.
        assertTrue(scopes.none { it.isActive })

        val source = CameraAudioSource().apply { state = CameraAudioSource.STARTED }
        // A started source goes back to CONFIGURED, but a released one stays RELEASED.
        TaskRunner(9, source).run()
        assertEquals(CameraAudioSource.CONFIGURED, source.state)
        source.state = CameraAudioSource.RELEASED
        TaskRunner(9, source).run()
        assertEquals(CameraAudioSource.RELEASED, source.state)

        // Despite the 20 ms delay, background must come before the capture entry in the final log.
        TaskRunner(16, object : BackgroundTaskOwner {
            override suspend fun runInBackground() { delay(20); log += "background" }
        }).run()
        val holder = ValueHolder(null)
        // With no pending request held, the adapter does nothing; once request 7 is set it starts
        // the capture.
        TaskRunner(17, CaptureCallbackAdapter(holder)).run()
        holder.value = PendingCaptureRequest(7) { log += "capture started" }
        TaskRunner(17, CaptureCallbackAdapter(holder)).run()

        val collector = PlaybackEventCollector()
        // The listener logs whether it received a Long time, along with the flag, which is
        // expected to be 1028.
        collector.listeners.members += PlaybackEventCollector.Listener { time, flag -> log += (time is Long) to flag }
        TaskRunner(23, collector).run()
        val player = MediaPlayerState()
        val watchdog = RenderWatchdog(player).apply { elapsedSinceReset = 299_999 }
        // At 299999 no reset is needed; at 300000 the player needs a reset and the counter returns
        // to 0.
        TaskRunner(24, watchdog).run()
        assertFalse(player.needsReset)
        watchdog.elapsedSinceReset = 300_000
        TaskRunner(24, watchdog).run()
        assertTrue(player.needsReset && watchdog.elapsedSinceReset == 0L)
        assertEquals(listOf("background", "capture started", true to 1028), log)
    }

    @Test
    fun listenerTransitionAndLibraryKinds() {
        val parent = Subscription.Parent()
        val source = ListenerSource().apply { listeners += "listener" }
        val subscription = Subscription(parent, source, "listener").also { parent.subscriptions += it }
        TaskRunner(25, subscription).run()
        // Disposing removes the listener from its source and the subscription from its parent.
        assertTrue(subscription.disposed && source.listeners.isEmpty() && parent.subscriptions.isEmpty())
        val unsourced = Subscription(parent, null, "x").also { parent.subscriptions += it }
        // With no source, the subscription is still removed from its parent.
        TaskRunner(25, unsourced).run()
        assertTrue(parent.subscriptions.isEmpty())

        TaskRunner(22, QueuedUpdate().apply { updates += Runnable { log += 1 } }).run()

        val operations = listOf(SpecialEffectsOperation(), SpecialEffectsOperation())
        val effect = TransitionEffect(operations.map { TransitionEntry(it) })
        operations.forEach { it.effects.add(effect) }
        TaskRunner(28, effect).run()
        // One effect shared by both operations completes every one of them.
        assertTrue(operations.all { it.completed })

        TaskRunner(4, AndroidUIScheduler().apply { uiJobs += Runnable { log += "ui" } }).run()
        val transitions = CSSPlatformTransitionsManager()
        // The transition logs css and returns false.
        transitions.running += CSSPlatformTransitionsManager.Transition { log += "css"; false }
        TaskRunner(12, transitions).run()
        val carousel = CarouselLayoutManager().apply { keylineStateList = "keylines" }
        TaskRunner(18, carousel).run()
        // The keyline list is cleared and a new layout is requested.
        assertTrue(carousel.keylineStateList == null && carousel.layoutRequested)
        TaskRunner(19, Cleaner { log += "cleaned" }).run()
        assertEquals(listOf(1, "ui", "css", "cleaned"), log)
    }
}
