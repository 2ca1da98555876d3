/*
 * Packs a numeric selector and two untyped slots into one Runnable, and on run() casts target and
 * argument to the types the selected branch expects and performs that branch's action. Kinds 0 and
 * 1 tear down and start a speech recognition session on a SpeechService, sharing its recognizer,
 * recorder, file streamer and state fields. The other kinds cover listener removal, task
 * completion, callback fan-out, text fitting, job completion, keyboard transition events,
 * observable value delivery, playback metrics reporting and media session work. The kind given at
 * construction must match the objects passed, since a mismatch surfaces only as a
 * ClassCastException when run() executes.
 */
package unnamed;

import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.speech.SpeechRecognizer;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import expo.modules.speechrecognition.SpeechRecognitionOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public final class SwitchRunnable implements Runnable {
    /**
     * Selects the branch in run(): 0 through 28 each have their own case, and every other value
     * falls to the default media-button branch.
     */
    public final int kind;
    /**
     * Receiver for the selected branch; it is cast without a check, so its type must match kind.
     */
    public final Object target;
    /**
     * Second operand for the branch; only kind 5 tolerates null here, where it is the optional
     * second handle.
     */
    public final Object argument;

    /**
     * Stores the three values unchanged; nothing is validated, so a wrong combination fails only
     * later on run().
     */
    public SwitchRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Dispatches on kind; each case reads only target and argument and leaves the fields
     * untouched, so the same instance can be run again with the same effect.
     */
    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 0 ends a recognition session: it cancels and destroys the recognizer, stops the
            // recorder, emits "audioend" and then "end", stores the given completion state and
            // closes any streamed file.
            case 0: {
                SpeechService voiceToTextModule = (SpeechService) this.target;
                RecognitionState completionResult = (RecognitionState) this.argument;
                // Cancel and destroy sit in separate try blocks, so a failing cancel still lets
                // destroy run, and all errors are swallowed so the rest of the teardown always
                // proceeds.
                try {
                    SpeechRecognizer speechRecognizer = voiceToTextModule.speechRecognizer;
                    if (speechRecognizer != null) {
                        speechRecognizer.cancel();
                    }
                } catch (Exception unused) {}
                try {
                    SpeechRecognizer speechRecognizer = voiceToTextModule.speechRecognizer;
                    if (speechRecognizer != null) {
                        speechRecognizer.destroy();
                    }
                } catch (Throwable ignored) {
                }
                // Clearing the field keeps a later start (kind 1) from destroying this same
                // recognizer a second time.
                voiceToTextModule.speechRecognizer = null;
                AudioRecorder recordingThreadTemp = voiceToTextModule.audioRecorder;
                if (recordingThreadTemp != null) {
                    // The recorder is stopped before its end time is read below, so the timestamp
                    // is taken after capture has halted.
                    recordingThreadTemp.stop();
                }

                AudioRecorder recordingThread = voiceToTextModule.audioRecorder;
                Long recordingEndTime = recordingThread != null ? recordingThread.endTime : null;
                // Falls back to the wall clock when there is no recorder or its endTime is null;
                // e.g. a missing recorder yields System.currentTimeMillis() at this point.
                long endTime = recordingEndTime != null ? recordingEndTime : System.currentTimeMillis();

                if ((recordingThread != null ? recordingThread.outputFile : null) != null) {
                    AudioRecorder recordingThread2 = voiceToTextModule.audioRecorder;
                    String recordingUri = (recordingThread2 != null && recordingThread2.outputFile != null
                            && recordingThread2.outputFile.getAbsolutePath() != null)
                            ? "file://" + recordingThread2.outputFile.getAbsolutePath()
                            : null;

                    voiceToTextModule.sendEvent.invoke(
                            "audioend",
                            MapsKt.mapOf(
                                    new Pair<>("uri", recordingUri),
                                    new Pair<>("timestamp", endTime)
                            )
                    );
                } else {
                    voiceToTextModule.sendEvent.invoke(
                            "audioend",
                            MapsKt.mapOf(
                                    new Pair<>("uri", null),
                                    new Pair<>("timestamp", endTime)
                            )
                    );
                }


                // The recorder is cleared only after its file path was read for the "audioend"
                // payload above.
                voiceToTextModule.audioRecorder = null;
                // "end" always follows "audioend" and carries no payload; the completion state is
                // assigned only after both events are sent.
                voiceToTextModule.sendEvent.invoke("end", null);
                voiceToTextModule.recognitionState = completionResult;

                // A close failure is printed and ignored, and the streamer field is cleared in
                // every case so the next start finds none.
                FileStreamer fileInfo = voiceToTextModule.fileStreamer;
                if (fileInfo != null) {
                    try {
                        fileInfo.descriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                voiceToTextModule.fileStreamer = null;
                break;
            }
            // Kind 1 starts recognition; it first discards any leftover recognizer, recorder, file
            // streamer, last result and last error, so a start works even when the previous
            // session was never torn down.
            case 1: {
                SpeechService vtt = (SpeechService) this.target;
                SpeechRecognitionOptions options = (SpeechRecognitionOptions) this.argument;
                SpeechService.log("Start recognition.");

                try {
                    SpeechRecognizer speechRecognizer = vtt.speechRecognizer;
                    if (speechRecognizer != null) {
                        speechRecognizer.destroy();
                    }
                } catch (Throwable ignored) {
                }

                vtt.speechRecognizer = null;
                AudioRecorder recordingThread = vtt.audioRecorder;
                if (recordingThread != null) {
                    recordingThread.stop();
                }
                vtt.audioRecorder = null;
                FileStreamer fileInfo = vtt.fileStreamer;
                if (fileInfo != null) {
                    try {
                        fileInfo.descriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                vtt.fileStreamer = null;
                vtt.lastResult = null;
                vtt.lastError = null;

                // State becomes STARTING and lastEventTime resets to 0 before the recognizer
                // exists, so callbacks from the new session see fresh values.
                vtt.recognitionState = RecognitionState.STARTING;
                vtt.lastEventTime = 0;

                try {
                    // Any exception from here on, including intent building and recognizer
                    // creation, lands in the catch below and is reported as an "audio-capture"
                    // error.
                    Intent recognizerIntent = vtt.createRecognizerIntent(options);
                    ReactApplicationContext context = vtt.reactContext;
                    Long startTimestamp = null;

                    // On-device recognition is used only on SDK 33 or newer when
                    // requiresOnDeviceRecognition is exactly true (areEqual treats null as false);
                    // e.g. SDK 32 with that flag set falls through to the named service package if
                    // one is given, else to the default recognizer.
                    vtt.speechRecognizer = Build.VERSION.SDK_INT >= 33 && Intrinsics.areEqual(options.getRequiresOnDeviceRecognition(), true)
                            ? SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
                            : options.getAndroidRecognitionServicePackage() != null
                            ? SpeechRecognizer.createSpeechRecognizer(context, RecognitionServiceFinder.findComponent(context, options.getAndroidRecognitionServicePackage()))
                            : SpeechRecognizer.createSpeechRecognizer(context);

                    // The field was nulled above, so this branch runs only if a recorder has been
                    // assigned again by the calls made since on this path.
                    if (vtt.audioRecorder != null) {
                        AudioRecorder recorder = vtt.audioRecorder;
                        // Sample rate, channel layout and buffer size come from the recorder.
                        AudioRecord audioRecord = recorder.audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, recorder.sampleRate, recorder.channelConfig, AudioFormat.ENCODING_PCM_16BIT, recorder.bufferSize);

                        // Recording and its reader start only when the record is initialized,
                        // but startTimestamp is still taken, so "audiostart" carries this time
                        // even when capture did not start.
                        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            // Capture starts only when the AudioRecord initialized; isRecording is
                            // set before the reader thread starts so that thread sees capture as
                            // active.
                            audioRecord.startRecording();
                            recorder.isRecording = true;

                            ThreadLauncher.start(null, new SwitchLambda(11, recorder), 31);
                        }
                        // startTimestamp is taken even when the record failed to initialize, so
                        // "audiostart" then carries this time although no capture began.
                        startTimestamp = System.currentTimeMillis();
                    }

                    // The listener is attached before startListening so no recognition callback
                    // arrives without a receiver.
                    if (vtt.speechRecognizer != null) {
                        vtt.speechRecognizer.setRecognitionListener(vtt);
                    }
                    if (vtt.speechRecognizer != null) {
                        vtt.speechRecognizer.startListening(recognizerIntent);
                    }
                    FileStreamer streamer = vtt.fileStreamer;
                    if (streamer != null) {
                        // Streaming of the file runs as a coroutine on the IO dispatcher, off the
                        // calling thread, once the recognizer is already listening.
                        CoroutineStarter.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), null, null, new SwitchSuspendLambda(streamer, null, 14), 3);
                    }

                    // "audiostart" is sent after listening began; its uri is the recorder's
                    // outputUri or null, and its timestamp falls back to the current time when no
                    // recorder was set.
                    vtt.sendEvent.invoke(
                            "audiostart",
                            MapsKt.mapOf(
                                    new Pair<>("uri", vtt.audioRecorder != null ? vtt.audioRecorder.outputUri : null),
                                    new Pair<>("timestamp", startTimestamp != null ? startTimestamp : System.currentTimeMillis())
                            )
                    );

                } catch (Exception e) {
                    // The message prefers the localized text, then the plain message, then
                    // "Unknown error", so the event never carries a null message.
                    String errorMessage = e.getLocalizedMessage() != null
                            ? e.getLocalizedMessage()
                            : (e.getMessage() != null ? e.getMessage() : "Unknown error");
                    e.printStackTrace();
                    SpeechService.log("Failed to create Speech Recognizer with error: " + errorMessage);

                    // The failure is reported as error "audio-capture" with code -1 before
                    // teardown resets the service.
                    vtt.sendEvent.invoke(
                            "error",
                            MapsKt.mapOf(
                                    new Pair<>("error", "audio-capture"),
                                    new Pair<>("message", errorMessage),
                                    new Pair<>("code", -1)
                            )
                    );

                    SpeechService.teardown(vtt);
                }
                break;
            }
            // Kind 2 detaches the given TextWatcher from the EditText.
            case 2: {
                EditText editText = (EditText) this.target;
                editText.removeTextChangedListener((TextWatcher) this.argument);
                break;
            }
            // Kind 3 completes the handler with the given exception and Unit as the value.
            case 3: {
                ResultHandler handler = (ResultHandler) this.target;
                RequestException requestException = (RequestException) this.argument;

                handler.complete(requestException, Unit.INSTANCE);
                break;
            }
            // Kind 4 cancels the pending load keyed by the request's uri; an entry for that uri
            // must exist, and cancel(true) allows interrupting a load already running.
            case 4: {
                ImageLoaderTask imageLoaderTask = (ImageLoaderTask) this.target;
                ImageLoaderRequest imageLoaderRequest = (ImageLoaderRequest) this.argument;

                OwnerReference owner = imageLoaderTask.owner;
                ((ImageLoaderState) owner.value).registry.pendingLoads.get(imageLoaderRequest.uri).cancel(true);
                break;
            }
            // Kind 5 releases the first handle, which must be non-null, and then the second only
            // when present.
            case 5: {
                ResourceHandle first = (ResourceHandle) this.target;
                ResourceHandle second = (ResourceHandle) this.argument;

                first.release();
                if (second != null) {
                    second.release();
                }
                break;
            }
            // Kind 6 runs the callable on the current thread and routes its outcome into the
            // completion: the value through setResult, any Exception through setException; Errors
            // are not caught and propagate out of run().
            case 6: {
                Callable task = (Callable) this.target;
                TaskCompletion taskCompletionSource = (TaskCompletion) this.argument;
                try {
                    taskCompletionSource.setResult(task.call());
                } catch (Exception e) {
                    taskCompletionSource.setException(e);
                }
                break;
            }
            // Kind 7 hands the same bitmap to each callback in list order; an exception from one
            // callback stops the rest.
            case 7: {
                List<Function1<Bitmap, Unit>> listOfFunctions = (List<Function1<Bitmap, Unit>>) this.target;
                Bitmap bitmap = (Bitmap) this.argument;

                for (Function1<Bitmap, Unit> function : listOfFunctions) {
                    function.invoke(bitmap);
                }
                break;
            }
            // Kind 8 passes the drawable to the single callback.
            case 8: {
                Function1<Drawable, Unit> function = (Function1<Drawable, Unit>) this.target;
                Drawable drawable = (Drawable) this.argument;
                function.invoke(drawable);
                break;
            }
            // Kind 9 recomputes how many lines fit the view, applying the value only when it
            // differs, then refits the text unless sizing is locked or the current size already
            // equals the target.
            case 9: {
                TextFitHelper textFitHelper = (TextFitHelper) this.target;
                TextView sourceTextView = (TextView) this.argument;

                int maxLinesByHeight = textFitHelper.computeMaxLines(sourceTextView);
                if (maxLinesByHeight != textFitHelper.maxLines) {
                    textFitHelper.setMaxLines(maxLinesByHeight);
                }

                if (!textFitHelper.sizeLocked && textFitHelper.currentTextSize != textFitHelper.targetTextSize) {
                    textFitHelper.fitText(sourceTextView, false);
                }
                break;
            }
            // Kind 10 reports the job as finished with needsReschedule false, so the scheduler
            // does not retry it.
            case 10: {
                JobInfoSchedulerService schedulerService = (JobInfoSchedulerService) this.target;
                JobParameters jobParameters = (JobParameters) this.argument;

                schedulerService.jobFinished(jobParameters, false);
                break;
            }
            // Kind 11 records the keyboard height and visibility, then either retires a listener
            // whose transition already ended or emits the show/hide, transition and
            // animation-ended events.
            case 11: {
                KeyboardAnimationManager manager = (KeyboardAnimationManager) this.target;
                TransitionListener listener = (TransitionListener) this.argument;

                double keyboardHeight = manager.getKeyboardHeight(null);
                View view = manager.view;
                EventSink eventDispatcher = manager.eventSink;
                manager.keyboardVisible = manager.isKeyboardVisible();
                manager.lastKeyboardHeight = keyboardHeight;

                HashSet<TransitionListener> keyboardTransitionHandlers = manager.transitionListeners;
                // A listener already in the set marks an animation whose events were handled, so
                // this path only resets progress, clears the active transition and removes the
                // listener, emitting nothing.
                if (keyboardTransitionHandlers.contains(listener)) {
                    manager.currentProgress = 0;
                    manager.activeTransition = null;
                    keyboardTransitionHandlers.remove(listener);
                } else {
                    // Pending work finishes before the events go out; the event name follows
                    // visibility, e.g. a visible keyboard yields
                    // "KeyboardController::keyboardDidShow".
                    manager.finishPending();

                    EventSinks.sendEvent(eventDispatcher, "KeyboardController::" + (!manager.keyboardVisible ? "keyboardDidHide" : "keyboardDidShow"), manager.createHeightEvent(keyboardHeight));

                    view.getId();
                    int surfaceId = manager.surfaceId;
                    int viewId = view.getId();
                    // fromValue is 1 when the keyboard is now visible and 0 when hidden.
                    double fromValue;
                    if (!manager.keyboardVisible) {
                        fromValue = 0;
                    } else {
                        fromValue = 1;
                    }
                    // Both progress values are read before currentProgress is reset below, so the
                    // transition event carries the pre-reset value.
                    int progressForCurrent = manager.currentProgress;
                    int progressForTarget = manager.targetProgress;
                    TransitionEventType type = KeyboardTransitionEvent.defaultType;
                    EventSinks.dispatch(eventDispatcher, new KeyboardTransitionEvent(surfaceId, viewId, type, keyboardHeight, fromValue, progressForCurrent, progressForTarget));

                    manager.currentProgress = 0;
                    // The "tags" array holds just this view's id, telling the JS side which view's
                    // user-driven animation ended.
                    WritableArray tags = Arguments.createArray();
                    tags.pushInt(view.getId());

                    WritableMap endedEvent = Arguments.createMap();
                    endedEvent.putArray("tags", tags);
                    EventSinks.sendEvent(eventDispatcher, "onUserDrivenAnimationEnded", endedEvent);
                }
                break;
            }
            case 12: {
                ListenerGroup listenerGroup = (ListenerGroup) this.target;
                PendingRequest request = (PendingRequest) this.argument;
                Set all = new HashSet<>();
                if (listenerGroup != null) {
                    all.addAll(listenerGroup.members);
                }
                ((ResultBuilder) request.builder).getClass();
                break;
            }
            case 13: {
                Function1<List<String>, Unit> function = (Function1<List<String>, Unit>) this.target;
                ArrayList<String> results = (ArrayList<String>) this.argument;
                function.invoke(results);
                break;
            }
            // Kind 14 gives the observer the publisher's current value, and does nothing while no
            // value has been set yet.
            case 14: {
                ChangePublisher changePublisher = (ChangePublisher) this.target;
                ChangeObserver observer = (ChangeObserver) this.argument;

                ChangeEvent changeEvent = (ChangeEvent) changePublisher.currentValue.getValue();
                if (changeEvent == null) {
                    break;
                }

                observer.onChange(changeEvent.value);
                break;
            }
            // Kind 15 reads the same current value but, when none is set, completes the emitter
            // with an IllegalStateException instead of staying silent.
            case 15: {
                ChangePublisher changePublisher = (ChangePublisher) this.target;
                ResultEmitter emitter = (ResultEmitter) this.argument;

                ChangeEvent changeEvent = (ChangeEvent) changePublisher.currentValue.getValue();
                if (changeEvent == null) {
                    IllegalStateException obsException = new IllegalStateException("Observable has not yet been initialized with a value.");
                    emitter.setError(obsException);
                } else {
                    emitter.setValue(changeEvent.value);
                }
                break;
            }
            // Kind 16 treats the entry's key as the observer and delivers the event's value; the
            // entry's value is not read.
            case 16: {
                Map.Entry entry = (Map.Entry) this.target;
                ChangeEvent changeEvent = (ChangeEvent) this.argument;
                ChangeObserver observer = (ChangeObserver) entry.getKey();
                observer.onChange(changeEvent.value);
                break;
            }
            // Kind 17 stores a cancellation error and releases the latch so the waiting thread can
            // wake and inspect the reference.
            case 17: {
                AtomicReference cancellationError = (AtomicReference) this.target;
                CountDownLatch latch = (CountDownLatch) this.argument;
                IllegalStateException error = new IllegalStateException("JavaScript heap work was cancelled before it could run.");
                // The loop ends once the swap succeeds or the reference already holds a value, so
                // an error stored earlier is kept rather than overwritten.
                while (!cancellationError.compareAndSet(null, error) && cancellationError.get() == null) {
                }
                // The latch is counted down in either case, so the waiter is released whether or
                // not this error was the one stored.
                latch.countDown();
                break;
            }
            // Kind 18 computes a result from the request and the callable's parameters and
            // publishes it through pendingResult.
            case 18: {
                ResultComputer callable = (ResultComputer) this.target;
                ComputeRequest request = (ComputeRequest) this.argument;
                callable.pendingResult.set(callable.compute(request, callable.parameters, 0));
                break;
            }
            // Kind 19 checks released at run time, not at posting time, so an item released while
            // queued is skipped.
            case 19: {
                QueuedItem item = (QueuedItem) this.target;
                ItemHandler handler = (ItemHandler) this.argument;
                if (!item.released) {
                    handler.handle(item);
                }
                break;
            }
            // Kinds 20 to 24 each forward one metrics object of a fixed type to the matching
            // report method on the playback session.
            case 20: {
                PlaybackMetricsReporter reporter = (PlaybackMetricsReporter) this.target;
                TrackChangeEvent event = (TrackChangeEvent) this.argument;
                reporter.playbackSession.reportTrackChangeEvent(event);
                break;
            }
            case 21: {
                PlaybackMetricsReporter reporter = (PlaybackMetricsReporter) this.target;
                NetworkEvent event = (NetworkEvent) this.argument;
                reporter.playbackSession.reportNetworkEvent(event);
                break;
            }
            case 22: {
                PlaybackMetricsReporter reporter = (PlaybackMetricsReporter) this.target;
                PlaybackErrorEvent event = (PlaybackErrorEvent) this.argument;
                reporter.playbackSession.reportPlaybackErrorEvent(event);
                break;
            }
            case 23: {
                PlaybackMetricsReporter reporter = (PlaybackMetricsReporter) this.target;
                PlaybackMetrics metrics = (PlaybackMetrics) this.argument;
                reporter.playbackSession.reportPlaybackMetrics(metrics);
                break;
            }
            case 24: {
                PlaybackMetricsReporter reporter = (PlaybackMetricsReporter) this.target;
                PlaybackStateEvent event = (PlaybackStateEvent) this.argument;
                reporter.playbackSession.reportPlaybackStateEvent(event);
                break;
            }
            // Kind 25 runs the wrapped runnable; calling getClass() on the session makes a null
            // session fail before the runnable runs.
            case 25: {
                MediaSessionCore session = (MediaSessionCore) this.target;
                Runnable runnable = (Runnable) this.argument;
                session.getClass();
                runnable.run();
                break;
            }
            // Kind 26 hands the session's current state to the disconnect listener.
            case 26: {
                MediaSessionCore session = (MediaSessionCore) this.target;
                DisconnectHandler onDisconnectedListener = (DisconnectHandler) this.argument;

                onDisconnectedListener.onDisconnected(session.currentState());
                break;
            }
            // Kind 27 attaches a new player: it records it, registers a fresh session listener on
            // it, notifies the legacy callback, activates the compat session and rebuilds the
            // cached player state.
            case 27: {
                MediaSessionCore session = (MediaSessionCore) this.target;
                PlayerAdapter player = (PlayerAdapter) this.argument;

                LegacySessionStub legacyStub = session.legacyStub;

                session.currentPlayer = player;
                SessionPlayerListener playerListener = new SessionPlayerListener(session, player);
                player.addListener(playerListener);
                session.playerListener = playerListener;

                // A RemoteException from the legacy callback is logged and swallowed, so
                // activation and the state rebuild still happen.
                try {
                    legacyStub.legacyCallback.onPlayerChanged(0, player);
                } catch (RemoteException e) {
                    SessionLog.error("MediaSessionImpl", "Exception in using media1 API", e);
                }

                ((SessionCompatImpl) legacyStub.sessionCompat.impl).mediaSession.setActive(true);
                // Each guarded getter is called only when its command is available; otherwise a
                // default fills that slot, such as empty metadata, volume 1.0, default audio
                // attributes, empty cues, device volume 0 or empty tracks.
                PlayerState newState = new PlayerState(
                        player.getPlayerError(),
                        0,
                        player.createSessionPositionInfo(),
                        player.createPositionInfo(),
                        player.createPositionInfo(),
                        0,
                        player.getPlaybackParameters(),
                        player.getRepeatMode(),
                        player.getShuffleModeEnabled(),
                        player.getVideoSize(),
                        player.getCurrentTimeline(),
                        0,
                        player.isCommandAvailable(18) ? player.getPlaylistMetadata() : MetadataInfo.EMPTY,
                        player.isCommandAvailable(22) ? player.getVolume() : 1.0f,
                        1.0f,
                        player.isCommandAvailable(21) ? player.getAudioAttributes() : AudioAttrs.DEFAULT,
                        0,
                        player.isCommandAvailable(28) ? player.getCurrentCues() : CueList.EMPTY,
                        player.getDeviceInfo(),
                        player.isCommandAvailable(23) ? player.getDeviceVolume() : 0,
                        player.isDeviceMuted(),
                        player.getPlayWhenReady(),
                        1,
                        player.getPlaybackSuppressionReason(),
                        player.getPlaybackState(),
                        player.isPlaying(),
                        player.isLoading(),
                        player.getMediaMetadata(),
                        player.getSeekBackIncrement(),
                        player.getSeekForwardIncrement(),
                        player.getMaxSeekToPreviousPosition(),
                        player.isCommandAvailable(30) ? player.getCurrentTracks() : TrackGroups.EMPTY,
                        player.getTrackSelectionParameters()
                );
                // playerInfo is replaced before the available commands are handled, so that step
                // runs with the new snapshot already stored.
                session.playerInfo = newState;
                session.handleAvailableCommandsChanged(player.getAvailableCommands());
                break;
            }
            // Kind 28 blocks on the custom command's future and forwards its result code and
            // extras to the receiver.
            case 28: {
                Future<CommandResult> execution = (CallbackFuture) this.target;
                ResultReceiver callback = (ResultReceiver) this.argument;
                CommandResult sessionResult;
                try {
                    sessionResult = execution.get();
                    Intrinsics.checkNotNull(sessionResult, "SessionResult must not be null");
                } catch (CancellationException e) {
                    SessionLog.warn("MediaSessionLegacyStub", "Custom command cancelled", e);
                    sessionResult = new CommandResult(1);
                } catch (ExecutionException | InterruptedException e) {
                    SessionLog.warn("MediaSessionLegacyStub", "Custom command failed", e);
                    sessionResult = new CommandResult(-1);
                }
                callback.send(sessionResult.resultCode, sessionResult.extras);
                break;
            }
            // The default branch handles a media button intent, substituting a controller identity
            // built from the intent's component package when the session reports none.
            default: {
                MediaSessionCore session = (MediaSessionCore) this.target;
                Intent intent = (Intent) this.argument;
                ControllerIdentity controllerInfo = session.getMediaButtonController();
                if (controllerInfo == null) {
                    ComponentName componentName = intent.getComponent();
                    // Without a component the package falls back to
                    // "androidx.media3.session.MediaSessionService", and the synthesized caller
                    // uses -1 for both pid and uid.
                    String pkgName = componentName != null ? componentName.getPackageName() : "androidx.media3.session.MediaSessionService";
                    RemoteCaller caller = new RemoteCaller(pkgName, -1, -1);
                    controllerInfo = new ControllerIdentity(
                            caller,
                            1009001300,
                            8,
                            false,
                            null,
                            Bundle.EMPTY
                    );
                }
                // When the session does not consume the intent, only a note is logged and nothing
                // else happens.
                if (!session.handleMediaButtonIntent(controllerInfo, intent)) {
                    SessionLog.note("MSessionService", "Ignored unrecognized media button intent.");
                }
                break;
            }
        }
    }

    /**
     * Builds a kind-25 runnable whose run() executes the given runnable after the session check;
     * the session becomes target and the runnable becomes argument.
     */
    public SwitchRunnable(MediaSessionCore session, ControllerIdentity controllerInfo, Runnable runnable) {
        this.kind = 25;
        this.target = session;
        this.argument = runnable;
    }
}
