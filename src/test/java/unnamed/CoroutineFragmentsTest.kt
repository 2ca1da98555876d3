/*
 * Tests coroutine helpers: adapting a Deferred to a ListenableFuture, a timed await and a
 * FutureCallback; a session loop driven by states from a BlockOwner; a flow emission that aborts
 * after one value; pointer-input loops; and a factory whose update swaps a node's block. Each test
 * runs inside runBlocking. The fake owner and the pointer scope pull scripted values from
 * ArrayDeques, so the order of the helpers' calls decides each outcome.
 */
package unnamed

import com.google.common.util.concurrent.FutureCallback
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutineFragmentsTest {
    /**
     * Returns a deferred that has already failed with e.
     */
    private fun <T> failed(e: Throwable) = CompletableDeferred<T>().apply { completeExceptionally(e) }

    @Test
    fun deferredAdaptsToFutureAndListener() = runBlocking {
        // A value is returned by get(), a failure surfaces as ExecutionException with the original
        // cause, and cancellation shows up as isCancelled.
        assertEquals("v", CompletableDeferred("v").asListenableFuture().get())
        val failure = assertThrows(ExecutionException::class.java) { failed<String>(IOException("x")).asListenableFuture().get() }
        assertTrue(failure.cause is IOException)
        assertTrue(CompletableDeferred<String>().apply { cancel() }.asListenableFuture().isCancelled)

        // awaitWithTimeout returns true once the deferred completes within the limit, and false
        // when it never completes.
        assertTrue(CompletableDeferred<Any?>().apply { complete(null) }.awaitWithTimeout(1000))
        assertFalse(CompletableDeferred<Any?>().awaitWithTimeout(20))

        val events = mutableListOf<Any?>()
        val listener = object : FutureCallback<Any?> {
            override fun onFailure(t: Throwable) { events += t }
            override fun onSuccess(result: Any?) { events += result }
        }
        // The listener receives the value through onSuccess, the failure through onFailure, and a
        // CancellationException through onFailure for the cancelled deferred.
        CompletableDeferred(5).attachListener(listener)
        failed<Int>(IOException("y")).attachListener(listener)
        CompletableDeferred<Int>().apply { cancel() }.attachListener(listener)
        assertEquals(5, events[0])
        assertTrue(events[1] is IOException && events[2] is CancellationException)
    }

    private object Pending : PendingState
    private object Failed : ErrorState
    private object Closed : ClosedState
    private data class Value(val n: Int) : ValueState

    @Test
    fun coroutineBlockRunsSessionsUntilErrorOrClose() = runBlocking {
        // Each waiter() call takes the next state. "other" matches no state interface and adds
        // nothing to the log, and Value(3) adds nothing either, because processing it throws
        // CancellationException. The run still ends with a final "closed".
        val states = ArrayDeque(listOf(Pending, Value(1), Failed, "other", Pending, Value(2), Closed, Pending, Value(3)))
        val scope = CoroutineScope(Job())
        val log = mutableListOf<Any>()
        val owner = object : BlockOwner {
            override fun waiter(): Deferred<*>? =
                if (states.isEmpty()) null.also { scope.cancel() } else CompletableDeferred(states.removeFirst())
            override fun onPending(state: PendingState) { log += "pending" }
            // Hands the block a processor that logs each value, except Value(3), which throws
            // CancellationException.
            override suspend fun runInner(block: suspend (processValue: suspend (ValueState) -> Unit) -> Unit) =
                block { if (it == Value(3)) throw CancellationException() else log += it }
            override fun onError(state: ErrorState) { log += "error" }
            override fun onClosed() { log += "closed" }
        }
        runOwner(owner, scope)
        assertEquals(listOf("pending", Value(1), "error", "pending", Value(2), "closed", "pending", "closed"), log)
    }

    @Test
    fun emitSuspendingEmitsOneValueThenAborts() = runBlocking {
        val owner = Any()
        val got = mutableListOf<Int>()
        val collector = FlowCollector<Int> { got += it }
        val abort = try {
            // emitSuspending emits 1 and then throws AbortFlowException carrying owner, so 2 and 3
            // never reach the collector.
            flowOf(1, 2, 3).collect { emitSuspending(collector, it, owner) }
            null
        } catch (e: AbortFlowException) {
            e
        }
        assertSame(owner, abort?.owner)
        assertEquals(listOf(1), got)
    }

    private class Change(override val pressed: Boolean) : PointerInputChange
    private class Event(vararg pressed: Boolean) : PointerEvent {
        override val changes: List<PointerInputChange> = pressed.map(::Change)
    }

    @Test
    fun pointerLoopsWaitForRelease() = runBlocking {
        // The first event still has one pressed pointer and the second has none, so exactly two
        // events are awaited, both with the pass given below.
        val events = ArrayDeque(listOf(Event(true, false), Event(false, false)))
        val passes = mutableListOf<PointerEventPass>()
        var rounds = 0
        lateinit var scope: AwaitPointerEventScope
        val node = object : SuspendingPointerInputModifierNode {
            override val currentEvent: PointerEvent = Event(true)
            override suspend fun <R> awaitPointerEventScope(block: suspend AwaitPointerEventScope.() -> R): R = scope.block()
        }
        scope = object : AwaitPointerEventScope {
            override val node: SuspendingPointerInputModifierNode = node
            override suspend fun awaitPointerEvent(pass: PointerEventPass): PointerEvent = events.removeFirst().also { passes += pass }
        }
        awaitAllPointersUp(scope, PointerEventPass.Final)
        assertEquals(listOf(PointerEventPass.Final, PointerEventPass.Final), passes)
        // collectInContext keeps calling the block until its coroutine is cancelled; the block
        // cancels on the third round, so rounds stops at 3, and join waits for that.
        launch { collectInContext(node) { if (++rounds == 3) currentCoroutineContext().cancel() } }.join()
        assertEquals(3, rounds)
    }

    @Test
    fun functionNodeFactoryRunsCurrentBlock() {
        val first: Function2<Any?, Any?, Any?> = { a, _ -> "first $a" }
        val second: Function2<Any?, Any?, Any?> = { a, _ -> "second $a" }
        val factory = FunctionNodeFactory(first)
        val node = factory.create() as FunctionNode
        // The delegate is captured once; the checks below call this same object before and after
        // the update.
        val delegate = node.delegate!!
        assertEquals("first x", delegate.callback("x", null))
        // update from a factory holding second makes the existing node's delegate run second,
        // without creating a new node.
        FunctionNodeFactory(second).update(node)
        assertEquals("second x", delegate.callback("x", null))
        // Factories are equal exactly when they hold the same block.
        assertEquals(factory, FunctionNodeFactory(first))
        assertNotEquals(factory, FunctionNodeFactory(second))
    }
}
