/*
 * Exercises SwitchRunnable with several callback kinds, where the leading integer picks what is
 * done with the two objects that follow. Each case builds those objects, runs the runnable on the
 * test thread and checks either the shared log or the objects' state. log gathers every callback's
 * output in call order and is cleared between sections of a test, so each assertion sees only its
 * own section.
 */
package unnamed

import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

/** Kinds 3–6, 12 and 14–19: completions, observers, queues and other small callbacks. */
class CallbackKindsTest {
    private val log = mutableListOf<Any?>()

    @Test
    fun handlerLoadCancelAndReleases() {
        val failure = RequestException("refused")
        // Kind 3 calls the handler with the failure and Unit.
        SwitchRunnable(3, ResultHandler { e, v -> log.add(listOf(e, v)) }, failure).run()
        assertEquals(listOf(failure, Unit), log.single())

        log.clear()
        val state = ImageLoaderState()
        // Two loads wait under different names; kind 4 completes only the one named by the
        // request, "b.png", with true.
        state.registry.pendingLoads["a.png"] = PendingLoad { log += "a" to it; true }
        state.registry.pendingLoads["b.png"] = PendingLoad { log += "b" to it; true }
        SwitchRunnable(4, ImageLoaderTask(OwnerReference(state)), ImageLoaderRequest("b.png")).run()
        assertEquals(listOf("b" to true), log)

        log.clear()
        // Kind 5 releases the first handle and then the second; a null second handle is skipped
        // without error.
        SwitchRunnable(5, ResourceHandle { log += 1 }, ResourceHandle { log += 2 }).run()
        SwitchRunnable(5, ResourceHandle { log += 3 }, null).run()
        assertEquals(listOf(1, 2, 3), log)
    }

    @Test
    fun taskCompletesWithItsValueOrItsException() {
        val completion = object : TaskCompletion {
            override fun setResult(result: Any?) { log += "result" to result }
            override fun setException(exception: Exception) { log += "failed" to exception }
        }
        // Kind 6 sends the callable's value to setResult and an Exception to setException, while
        // an Error such as AssertionError escapes run().
        SwitchRunnable(6, Callable { 5 }, completion).run()
        val boom = IllegalStateException("boom")
        SwitchRunnable(6, Callable { throw boom }, completion).run()
        assertEquals(listOf("result" to 5, "failed" to boom), log)
        assertThrows(AssertionError::class.java) { SwitchRunnable(6, Callable { throw AssertionError() }, completion).run() }
    }

    @Test
    fun requestBuilderMustBeAResultBuilder() {
        val group = ListenerGroup().apply { members += "x" }
        // Kind 12 leaves the group's members unchanged when the request holds a ResultBuilder, and
        // throws ClassCastException when it does not.
        SwitchRunnable(12, group, PendingRequest(object : ResultBuilder {})).run()
        assertEquals(setOf("x"), group.members)
        assertThrows(ClassCastException::class.java) { SwitchRunnable(12, group, PendingRequest("not a builder")).run() }
    }

    @Test
    fun observablesDeliverTheCurrentValue() {
        val publisher = ChangePublisher()
        val observer = ChangeObserver { log += it }
        val emitter = object : ResultEmitter {
            override fun setError(error: Throwable) { log += error.message }
            override fun setValue(value: Any?) { log += "value" to value }
        }
        // With no value set yet, kind 14 logs nothing, while kind 15 reports the "not yet
        // initialized" error message. Once the value is v1, both deliver it. Kind 16 hands the
        // given event straight to the observer stored as the entry's key.
        SwitchRunnable(14, publisher, observer).run()
        SwitchRunnable(15, publisher, emitter).run()
        publisher.currentValue.value = ChangeEvent("v1")
        SwitchRunnable(14, publisher, observer).run()
        SwitchRunnable(15, publisher, emitter).run()
        SwitchRunnable(16, SimpleEntry(observer, "executor"), ChangeEvent("v2")).run()
        assertEquals(listOf("Observable has not yet been initialized with a value.", "v1", "value" to "v1", "v2"), log)
    }

    @Test
    fun cancellationKeepsTheFirstErrorAndReleasesTheLatch() {
        val error = AtomicReference<Any?>()
        val latch = CountDownLatch(1)
        // Kind 17 stores an IllegalStateException with the cancellation message and counts the
        // latch down to zero.
        SwitchRunnable(17, error, latch).run()
        assertEquals(0, latch.count)
        assertEquals("JavaScript heap work was cancelled before it could run.", (error.get() as IllegalStateException).message)

        val first = RuntimeException("first")
        error.set(first)
        // When an error is already stored, kind 17 leaves it in place, so the first error wins.
        SwitchRunnable(17, error, CountDownLatch(1)).run()
        assertSame(first, error.get())
    }

    @Test
    fun computedResultIsPublishedAndReleasedItemsAreSkipped() {
        val request = object : ComputeRequest {}
        val computer = object : ResultComputer("params") {
            override fun compute(request: ComputeRequest, parameters: Any?, flags: Int) = listOf(request, parameters, flags)
        }
        // Kind 18 calls compute with the request, the computer's own parameters and flags 0, and
        // publishes the result through pendingResult.
        SwitchRunnable(18, computer, request).run()
        assertEquals(listOf(request, "params", 0), computer.pendingResult.get())

        val handler = ItemHandler { log += it }
        val live = QueuedItem()
        val released = QueuedItem().apply { this.released = true }
        // Kind 19 hands a live item to the handler and skips one marked released, so only live is
        // logged.
        SwitchRunnable(19, live, handler).run()
        SwitchRunnable(19, released, handler).run()
        assertEquals(listOf(live), log)
    }
}
