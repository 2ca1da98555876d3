/*
 * Packs many small deferred jobs into one Runnable. kind is fixed at construction and selects the
 * job in run's switch, and target is the object that job works on, cast to the type that kind
 * expects. Kinds 0 to 28 each have their own case, and every other value, negatives included,
 * takes the default layout-refresh case. Some cases schedule further work of their own, such as
 * the animation case posting a frame callback. Any throwable from a case, checked or not, leaves
 * run unwrapped through sneakyThrow.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.view.ActionMode;
import android.view.Choreographer;

import androidx.collection.SimpleArrayMap;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.swmansion.reanimated.css.CSSPlatformTransitionsManager;
import com.swmansion.worklets.AndroidUIScheduler;

import io.github.expo.kolibri.Cleaner;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * Holds no state beyond the two final fields, so one instance can be posted more than once.
 */
public final class TaskRunner implements Runnable {
    // Selects which task run() performs on target
    public final int kind;
    /**
     * Must be an instance of the type the chosen kind casts to; otherwise run throws
     * ClassCastException.
     */
    public final Object target;

    /**
     * Nothing ties kind to target here, so a mismatch surfaces only when run executes.
     */
    public TaskRunner(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // One try covers the whole switch, so a failure from any case goes to sneakyThrow.
        try {
            switch (this.kind) {
                case 0:
                    ((DeferredTask) this.target).runDeferred();
                    return;
                case 1:
                    // Layout is measured first so the semantics check sees the current layout.
                    // Each Trace section closes in its own finally, so a throw cannot leave it
                    // open.
                    SemanticsAccessibilityDelegate delegate = (SemanticsAccessibilityDelegate) this.target;
                    Trace.beginSection("Compose:semantics:measureAndLayout");
                    try {
                        delegate.view.measureAndLayout(true);
                    } finally {
                        Trace.endSection();
                    }
                    Trace.beginSection("Compose:semantics:checkForSemanticsChanges");
                    try {
                        delegate.checkForSemanticsChanges();
                    } finally {
                        Trace.endSection();
                    }
                    // Reached only when both steps return normally.
                    delegate.checkingForSemanticsChanges = false;
                    return;
                case 2:
                    ContentCaptureHelper captureHelper = (ContentCaptureHelper) this.target;
                    // With content capture off, the whole case does nothing.
                    if (captureHelper.isContentCaptureEnabled()) {
                        ComposeHostView hostView = captureHelper.view;
                        Trace.beginSection("ContentCapture:changeChecker");
                        try {
                            hostView.measureAndLayout(true);
                            // Walks every id kept from the previous pass. metadata packs eight
                            // one-byte slot markers per long, and elements holds the id for slot s
                            // of group g at index g * 8 + s.
                            IntHashSet previousIds = captureHelper.previousNodeIds;
                            int[] elements = previousIds.elements;
                            long[] metadata = previousIds.metadata;
                            // With fewer than two metadata words there is no group to scan.
                            int lastGroup = metadata.length - 2;
                            if (lastGroup >= 0) {
                                int group = 0;
                                while (true) {
                                    long slots = metadata[group];
                                    // Skip groups in which no slot is occupied
                                    if ((((~slots) << 7) & slots & (-9187201950435737472L)) != -9187201950435737472L) {
                                        // Eight slots per group except the last, which scans
                                        // seven. For lastGroup 3: group 1 gives ~(-2) = 1 and 1
                                        // >>> 31 = 0, so 8; group 3 gives ~0 = -1 and -1 >>> 31 =
                                        // 1, so 7.
                                        int slotCount = 8 - ((~(group - lastGroup)) >>> 31);
                                        for (int slot = 0; slot < slotCount; slot++) {
                                            // A low byte below 128 marks an occupied slot; other
                                            // bytes are skipped.
                                            if ((255 & slots) < 128) {
                                                int nodeId = elements[(group << 3) + slot];
                                                // An id from the previous pass that is no longer
                                                // among the current nodes gets a VIEW_DISAPPEAR
                                                // event stamped with eventTimestamp. The channel is
                                                // signalled once per such event.
                                                if (!captureHelper.currentSemanticsNodes().contains(nodeId)) {
                                                    captureHelper.pendingEvents.add(new ContentCaptureEvent(nodeId, captureHelper.eventTimestamp, ContentCaptureEventType.VIEW_DISAPPEAR, null));
                                                    captureHelper.eventChannel.trySend(Unit.INSTANCE);
                                                }
                                            }
                                            // Moves the next slot's marker byte into the low bits.
                                            slots >>= 8;
                                        }
                                        // Only the last group scans fewer than eight slots, so
                                        // this ends the walk after that group.
                                        if (slotCount != 8) {
                                            break;
                                        }
                                    }
                                    if (group == lastGroup) {
                                        break;
                                    } else {
                                        group++;
                                    }
                                }
                            }
                            Trace.beginSection("ContentCapture:sendAppearEvents");
                            try {
                                // Appear events compare the current root with the root saved from
                                // the previous pass.
                                captureHelper.sendAppearEvents(hostView.getSemanticsOwner().rootNode(), captureHelper.previousSemanticsRoot);
                            } finally {
                                Trace.endSection();
                            }
                            captureHelper.processCurrentNodes(captureHelper.currentSemanticsNodes());
                            // The previous-node state is replaced only after the disappear scan
                            // and the appear events, both of which read it.
                            captureHelper.updatePreviousNodes();
                            captureHelper.checkingForChanges = false;
                        } finally {
                            Trace.endSection();
                        }
                    }
                    return;
                case 3:
                    // Finishes the action mode only when one is held; otherwise nothing happens.
                    ActionMode actionMode = ((TextActionModeHost) this.target).actionMode;
                    if (actionMode != null) {
                        actionMode.finish();
                        return;
                    }
                    return;
                case 4:
                    AndroidUIScheduler.runUiJobs((AndroidUIScheduler) this.target);
                    return;
                case 5: {
                    // Steps every registered spring animation for one frame, then posts the
                    // handler's frame runnable again while any animations remain.
                    FrameAnimationHandler handler = ((FrameAnimationHandler) this.target).provider.handler;
                    // frameTime becomes each animation's lastFrameTime. currentTime, read just
                    // after, is compared with the delayed start times.
                    long frameTime = SystemClock.uptimeMillis();
                    ArrayList animations = handler.animations;
                    long currentTime = SystemClock.uptimeMillis();
                    // The size is re-read on each iteration. Null entries are skipped here and
                    // removed later when listDirty is set.
                    for (int index = 0; index < animations.size(); index++) {
                        SpringMotion animation = (SpringMotion) animations.get(index);
                        if (animation != null) {
                            SimpleArrayMap startTimes = handler.delayedStartTimes;
                            Long startTime = (Long) startTimes.get(animation);
                            // An animation whose start time has not yet passed is skipped this
                            // frame. Once it has passed, its entry is removed so later frames no
                            // longer check it.
                            if (startTime != null) {
                                if (startTime >= currentTime) {
                                    continue;
                                }
                                startTimes.remove(animation);
                            }
                            long lastFrameTime = animation.lastFrameTime;
                            // A zero lastFrameTime marks the first frame: it records the time and
                            // pushes the current value without advancing the spring.
                            if (lastFrameTime == 0L) {
                                animation.lastFrameTime = frameTime;
                                animation.setPropertyValue(animation.value);
                            } else {
                                animation.lastFrameTime = frameTime;
                                float durationScale = SpringMotion.animationHandler().durationScale;
                                // Elapsed time is divided by the duration scale, e.g. 16 ms at
                                // scale 0.5 gives 32 ms. A scale of 0 uses Integer.MAX_VALUE as
                                // the step instead of dividing by zero.
                                long deltaTime = durationScale == 0.0F ? Integer.MAX_VALUE : (long) ((frameTime - lastFrameTime) / durationScale);
                                boolean endRequested = animation.endRequested;
                                float pendingPosition = animation.pendingPosition;
                                boolean finished;
                                // An end request snaps straight to the final position, first
                                // adopting any pending target. Float.MAX_VALUE in pendingPosition
                                // means no target is pending.
                                if (endRequested) {
                                    if (pendingPosition != Float.MAX_VALUE) {
                                        animation.spring.finalPosition = pendingPosition;
                                        animation.pendingPosition = Float.MAX_VALUE;
                                    }
                                    animation.value = (float) animation.spring.finalPosition;
                                    animation.velocity = 0.0F;
                                    animation.endRequested = false;
                                    finished = true;
                                } else {
                                    SpringModel spring = animation.spring;
                                    float value = animation.value;
                                    float velocity = animation.velocity;
                                    if (pendingPosition != Float.MAX_VALUE) {
                                        // Advance half the frame towards the old target, then half towards the new one
                                        long halfDelta = deltaTime / 2L;
                                        // With a deltaTime of 33 each half is 16 ms, so integer
                                        // division drops 1 ms of the frame.
                                        MotionState halfState = spring.updateValues(value, velocity, halfDelta);
                                        SpringModel updatedSpring = animation.spring;
                                        updatedSpring.finalPosition = animation.pendingPosition;
                                        // Reset to Float.MAX_VALUE so the pending target is
                                        // applied only once.
                                        animation.pendingPosition = Float.MAX_VALUE;
                                        MotionState fullState = updatedSpring.updateValues(halfState.value, halfState.velocity, halfDelta);
                                        animation.value = fullState.value;
                                        animation.velocity = fullState.velocity;
                                    } else {
                                        MotionState state = spring.updateValues(value, velocity, deltaTime);
                                        animation.value = state.value;
                                        animation.velocity = state.velocity;
                                    }
                                    // Clamped to [minValue, maxValue] before the finish test.
                                    float clamped = animation.value = Math.min(animation.value = Math.max(animation.value, animation.minValue), animation.maxValue);
                                    float currentVelocity = animation.velocity;
                                    SpringModel springModel = animation.spring;
                                    // The spring finishes only when both speed and distance to the
                                    // target fall below their thresholds. The test is written with
                                    // negation, so a NaN value or velocity counts as not finished.
                                    // A finished spring snaps exactly to its target with zero
                                    // velocity.
                                    if (!(Math.abs(currentVelocity) < springModel.velocityThreshold) || !(Math.abs(clamped - (float) springModel.finalPosition) < springModel.valueThreshold)) {
                                        finished = false;
                                    } else {
                                        animation.value = (float) animation.spring.finalPosition;
                                        animation.velocity = 0.0F;
                                        finished = true;
                                    }
                                }
                                // Clamped again because the snaps above may set a value outside
                                // the range. The value is written to the property before
                                // endAnimation runs.
                                animation.setPropertyValue(animation.value = Math.max(animation.value = Math.min(animation.value, animation.maxValue), animation.minValue));
                                if (finished) {
                                    animation.endAnimation(false);
                                }
                            }
                        }
                    }
                    // Null slots are compacted only when the list was marked dirty. Walking
                    // backwards keeps removals from shifting entries not yet visited.
                    if (handler.listDirty) {
                        for (int index = animations.size() - 1; index >= 0; index--) {
                            if (animations.get(index) == null) {
                                animations.remove(index);
                            }
                        }
                        // The duration-scale listener is used only from API 33. It is unregistered
                        // and cleared once no animations remain.
                        if (animations.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                            DurationScaleListenerHolder scaleHolder = handler.durationScaleHolder;
                            ValueAnimator.unregisterDurationScaleChangeListener((DurationScaleListener) scaleHolder.listener);
                            scaleHolder.listener = null;
                        }
                        handler.listDirty = false;
                    }
                    // While animations remain, a frame callback wrapping the handler's frame
                    // runnable is posted for the next frame. With none left, nothing is posted.
                    if (animations.size() > 0) {
                        ChoreographerHolder choreographerHolder = handler.choreographerHolder;
                        TaskRunner frameRunnable = handler.frameRunnable;
                        ((Choreographer) choreographerHolder.choreographer).postFrameCallback(new FrameCallbackTask(0, frameRunnable));
                    }
                    return;
                }
                case 6: {
                    RefCountedCompleter completer = (RefCountedCompleter) this.target;
                    // All counter changes happen under completer.lock. Once the completer is
                    // closed, further runs change nothing.
                    synchronized (completer.lock) {
                        if (!completer.closed) {
                            // Each run takes one off pendingCount. From 1 it reaches 0 and
                            // complete() runs, still under the lock. From 0 it reaches -1, and an
                            // IllegalStateException is stored as error instead of being thrown.
                            long remaining = completer.pendingCount -= 1L;
                            if (remaining <= 0L) {
                                if (remaining < 0L) {
                                    IllegalStateException error = new IllegalStateException();
                                    // Java monitors are reentrant, so taking the lock already held
                                    // does not block.
                                    synchronized (completer.lock) {
                                        completer.error = error;
                                    }
                                } else {
                                    completer.complete();
                                }
                            }
                        }
                    }
                    return;
                }
                case 7:
                    PlaybackStateWatcher watcher = (PlaybackStateWatcher) this.target;
                    // Updates the player only while the watched state is active.
                    if (watcher.state.active) {
                        watcher.owner.player.updateState(3, false);
                        return;
                    }
                    return;
                case 8:
                    // Cancels the owner's scope with no cause.
                    CoroutineScopeKt.cancel(((ScopeOwner) this.target).scope, null);
                    return;
                case 9:
                    CameraAudioSource audioSource = (CameraAudioSource) this.target;
                    // Only ordinal 1 moves the source to CONFIGURED and updates sending. Ordinal 2
                    // logs a warning, and any other ordinal returns without change.
                    int stateOrdinal = EnumUnboxing.ordinalOf(audioSource.state);
                    if (stateOrdinal != 1) {
                        if (stateOrdinal == 2) {
                            LogUtil.warn("AudioSource", "AudioSource is released. Calling stop() is a no-op.");
                            return;
                        }
                        return;
                    }
                    audioSource.setState(CameraAudioSource.CONFIGURED);
                    audioSource.updateSendingAudio();
                    return;
                // Kind 10 only reads the target's class, which throws NullPointerException when
                // target is null.
                case 10:
                    ((IdleHandle) this.target).getClass();
                    return;
                case 11:
                    ((ResultDispatcher) this.target).dispatch(-1, new IndexedAction(20));
                    return;
                case 12:
                    CSSPlatformTransitionsManager.stepTransitions((CSSPlatformTransitionsManager) this.target);
                    return;
                case 13:
                    // Reads audio into fixed-size chunks until running turns false or a read
                    // fails, handing each full chunk to onChunk.
                    MicRecorder micRecorder = (MicRecorder) this.target;
                    // One buffer is reused, so onChunk receives the same array each time and later
                    // reads overwrite it.
                    byte[] buffer = new byte[MicRecorder.CHUNK_BYTES];
                    int offset = 0;
                    while (true) {
                        try {
                            if (!micRecorder.running) {
                                break;
                            }
                            // A reset request discards the partly filled chunk by restarting at
                            // offset 0.
                            if (micRecorder.resetRequested) {
                                micRecorder.resetRequested = false;
                                offset = 0;
                            }
                            // Each read asks for at most 320 bytes and never more than the chunk
                            // has left, e.g. when 100 bytes remain it asks for 100, so offset
                            // lands exactly on CHUNK_BYTES.
                            int read = micRecorder.audioRecord.read(buffer, offset, Math.min(320, MicRecorder.CHUNK_BYTES - offset));
                            // A negative count is an AudioRecord error result and ends the loop; a
                            // zero count just reads again.
                            if (read < 0) {
                                break;
                            } else if (read != 0 && (offset = offset + read) == MicRecorder.CHUNK_BYTES) {
                                // A chunk completed just as recording stopped or a reset was
                                // requested is dropped rather than delivered.
                                if (micRecorder.running && !micRecorder.resetRequested) {
                                    micRecorder.onChunk.invoke(buffer);
                                }
                                offset = 0;
                            }
                        } catch (Throwable failure) {
                            // On any failure each effect is released, with its own errors ignored
                            // so one failing effect cannot keep the rest or the recorder from
                            // being released. The original throwable is then rethrown.
                            Iterator effects = micRecorder.effects.iterator();
                            while (effects.hasNext()) {
                                try {
                                    ((AudioEffect) effects.next()).release();
                                } catch (Throwable ignored) {
                                }
                            }
                            micRecorder.audioRecord.release();
                            throw failure;
                        }
                    }
                    // A normal exit releases the effects and the recorder in the same way.
                    Iterator remainingEffects = micRecorder.effects.iterator();
                    while (remainingEffects.hasNext()) {
                        try {
                            ((AudioEffect) remainingEffects.next()).release();
                        } catch (Throwable ignored) {
                        }
                    }
                    micRecorder.audioRecord.release();
                    return;
                case 14:
                    // Consumes commands until STOP, blocking in take() between them.
                    PcmQueue pcmQueue = (PcmQueue) this.target;
                    try {
                        // The loop leaves only by return or throw, so this case never falls
                        // through into kind 15.
                        while (true) {
                            PcmCommand command = pcmQueue.queue.take();
                            if (command instanceof PcmChunk) {
                                pcmQueue.write((PcmChunk) command);
                            } else if (Intrinsics.areEqual(command, PcmControl.FLUSH)) {
                                pcmQueue.audioTrack.pause();
                                pcmQueue.audioTrack.flush();
                                pcmQueue.position = new FramePosition(0, pcmQueue.position.config);
                                pcmQueue.audioTrack.setNotificationMarkerPosition(0);
                                pcmQueue.markerReached = false;
                                pcmQueue.audioTrack.play();
                            } else {
                                if (Intrinsics.areEqual(command, PcmControl.STOP)) {
                                    return;
                                }
                                // Any command other than a chunk, FLUSH or STOP throws.
                                throw new IllegalBranchException(0);
                            }
                        }
                    } finally {
                        // Whether the loop ends by STOP or by a throw, the track is paused and
                        // flushed, ignoring failures there, and then released.
                        try {
                            pcmQueue.audioTrack.pause();
                            pcmQueue.audioTrack.flush();
                        } catch (Throwable ignored) {
                        }
                        pcmQueue.audioTrack.release();
                    }
                case 15:
                    // Same as kind 8, for a ScopedWorker's scope.
                    CoroutineScopeKt.cancel(((ScopedWorker) this.target).scope, null);
                    return;
                case 16:
                    BackgroundTaskOwner taskOwner = (BackgroundTaskOwner) this.target;
                    CoroutineRunner.runSync(new SuspendTask(taskOwner, null, 5));
                    return;
                case 17:
                    ValueHolder holder = ((CaptureCallbackAdapter) this.target).holder;
                    // With no pending request, nothing is logged or notified.
                    PendingCaptureRequest request = (PendingCaptureRequest) holder.value;
                    if (request != null) {
                        LogUtil.debug("ProcessingRequest", "onCaptureStarted: request ID = " + request.requestId);
                        request.callback.notifyStarted();
                        return;
                    }
                    return;
                case 18:
                    ((CarouselLayoutManager) this.target).refreshKeylineState();
                    return;
                case 19:
                    Cleaner.clean((Cleaner) this.target);
                    return;
                case 20:
                    ((StatefulController) this.target).setStopped(true);
                    return;
                case 21:
                    PendingRunnableHolder pendingHolder = (PendingRunnableHolder) this.target;
                    // The pending runnable is cleared only after it returns, so one that throws
                    // stays set.
                    Runnable runnable = pendingHolder.pendingRunnable;
                    if (runnable != null) {
                        runnable.run();
                        pendingHolder.pendingRunnable = null;
                        return;
                    }
                    return;
                case 22:
                    QueuedUpdate.process((QueuedUpdate) this.target);
                    return;
                case 23:
                    PlaybackEventCollector collector = (PlaybackEventCollector) this.target;
                    // The event is sent before flushEvents is called on the listeners.
                    collector.sendEvent(collector.currentEventTime(), 1028, new EventInvoker(19));
                    collector.listeners.flushEvents();
                    return;
                case 24:
                    RenderWatchdog watchdog = (RenderWatchdog) this.target;
                    // At 300000 or more, the player is flagged for reset and the counter restarts
                    // from 0; below that, nothing changes.
                    if (watchdog.elapsedSinceReset >= 300000) {
                        ((MediaPlayerState) watchdog.playerHolder.player).needsReset = true;
                        watchdog.elapsedSinceReset = 0L;
                        return;
                    }
                    return;
                case 25:
                    Subscription subscription = (Subscription) this.target;
                    // Disposal runs at most once: the disposed check makes any later run return at
                    // once.
                    if (subscription.disposed) {
                        return;
                    }
                    ListenerSource source = subscription.source;
                    // A missing source is allowed; the subscription is still removed from its
                    // parent and marked disposed.
                    if (source != null) {
                        source.removeListener(subscription.listener);
                    }
                    subscription.parent.subscriptions.remove(subscription);
                    subscription.disposed = true;
                    return;
                case 26:
                    ((CompletionTarget) this.target).complete(null);
                    return;
                case 27:
                    VoidFunction callback = (VoidFunction) ((CallbackHolder) this.target).callback;
                    // The callback is optional; with none set, nothing runs.
                    if (callback != null) {
                        callback.invoke();
                        return;
                    }
                    return;
                case 28:
                    TransitionEffect effect = (TransitionEffect) this.target;
                    if (FragmentLogging.isLoggingEnabled(2)) {
                        Log.v("FragmentManager", "Transition for all operations has completed");
                    }
                    // completeEffect is called with this effect for each transition entry, in list
                    // order.
                    Iterator entries = effect.transitionInfos.iterator();
                    while (entries.hasNext()) {
                        ((TransitionEntry) entries.next()).operation.completeEffect(effect);
                    }
                    return;
                default:
                    LayoutController controller = (LayoutController) this.target;
                    // invalidated is set before applyChanges, so that call already sees it set.
                    controller.invalidated = true;
                    controller.applyChanges();
                    return;
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw only tells the compiler this path ends.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Gives the same result as new TaskRunner(10, idleHandle).
     */
    public TaskRunner(IdleHandle idleHandle, boolean flag) {
        this.kind = 10;
        this.target = idleHandle;
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast is not checked at runtime, and throws T lets checked throwables
        // pass the compiler. The caller receives the original object with its stack trace.
        throw (T) thrown;
    }
}
