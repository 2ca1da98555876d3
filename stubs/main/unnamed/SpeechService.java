// Stand-in for expo-speech-recognition's ExpoSpeechService (placeholder name).
package unnamed;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

import expo.modules.speechrecognition.AudioSourceOptions;
import expo.modules.speechrecognition.RecordingOptions;
import expo.modules.speechrecognition.SpeechRecognitionOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * One speech recognizer session at a time: it listens to the recognizer and sends its progress to
 * JavaScript through sendEvent. SwitchRunnable kind 1 starts a session and kind 0 ends one.
 */
public class SpeechService implements RecognitionListener {
    public SpeechRecognizer speechRecognizer;
    public AudioRecorder audioRecorder;
    public FileStreamer fileStreamer;
    public Object lastResult;
    public Object lastError;
    public RecognitionState recognitionState = RecognitionState.INACTIVE;
    public long lastEventTime;
    public final ReactApplicationContext reactContext;
    public final Function2<String, Map<String, Object>, Unit> sendEvent;

    public SpeechService(ReactApplicationContext reactContext, Function2<String, Map<String, Object>, Unit> sendEvent) {
        this.reactContext = reactContext;
        this.sendEvent = sendEvent;
    }

    /**
     * Builds the recognizer intent the options ask for. Persisted recording (API 33 and up) sets up
     * a new audioRecorder, and an audio source file a new fileStreamer; either one's pipe becomes
     * the recognizer's audio source.
     */
    public Intent createRecognizerIntent(SpeechRecognitionOptions options) throws IOException {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, options.getLang());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, options.getInterimResults());
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, Boolean.TRUE.equals(options.getRequiresOnDeviceRecognition()));

        RecordingOptions recording = options.getRecordingOptions();
        AudioSourceOptions source = options.getAudioSource();
        if (recording != null && recording.getPersist() && Build.VERSION.SDK_INT >= 33) {
            File directory = recording.getOutputDirectory() != null ? new File(recording.getOutputDirectory()) : reactContext.getCacheDir();
            int sampleRate = recording.getOutputSampleRate() != null ? recording.getOutputSampleRate() : 16000;
            audioRecorder = new AudioRecorder(new File(directory, "recording_" + System.currentTimeMillis() + ".wav"), sampleRate);
            putAudioSource(intent, audioRecorder.source, sampleRate);
        } else if (source != null) {
            fileStreamer = new FileStreamer(new File(source.getUri().replaceFirst("^file://", "")));
            putAudioSource(intent, fileStreamer.descriptor, source.getSampleRate() != null ? source.getSampleRate() : 16000);
        }
        return intent;
    }

    private static void putAudioSource(Intent intent, ParcelFileDescriptor pipe, int sampleRate) {
        intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe);
        intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
        intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, 2);
        intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, sampleRate);
    }

    public static void log(String message) {
        Log.d("SpeechService", message);
    }

    /** Ends the session and leaves the service inactive. */
    public static void teardown(SpeechService service) {
        new SwitchRunnable(0, service, RecognitionState.INACTIVE).run();
    }

    private void send(String name, Object... keysAndValues) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        sendEvent.invoke(name, keysAndValues.length == 0 ? null : body);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        recognitionState = RecognitionState.RECOGNIZING;
        send("start");
    }

    @Override
    public void onBeginningOfSpeech() {
        send("speechstart");
    }

    /** Volume levels are not reported. */
    @Override
    public void onRmsChanged(float rmsdB) {
    }

    /** Raw audio is not reported. */
    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        send("speechend");
    }

    /** Sends the error under its web speech name, then ends the session. */
    @Override
    public void onError(int error) {
        lastError = error;
        String name;
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO: name = "audio-capture"; break;
            case SpeechRecognizer.ERROR_NETWORK: case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: name = "network"; break;
            case SpeechRecognizer.ERROR_NO_MATCH: case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: name = "no-speech"; break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: name = "not-allowed"; break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: name = "busy"; break;
            default: name = "client";
        }
        send("error", "error", name, "message", "Recognizer error " + error, "code", error);
        teardown(this);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        sendResults(partialResults, false);
    }

    /** Sends the final results, then ends the session. */
    @Override
    public void onResults(Bundle results) {
        lastResult = sendResults(results, true);
        teardown(this);
    }

    private ArrayList<String> sendResults(Bundle bundle, boolean isFinal) {
        ArrayList<String> transcripts = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        lastEventTime = System.currentTimeMillis();
        send("result", "results", transcripts != null ? transcripts : new ArrayList<String>(), "isFinal", isFinal);
        return transcripts;
    }

    /** Recognizer-specific events are not reported. */
    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
