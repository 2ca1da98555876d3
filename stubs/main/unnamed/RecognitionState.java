// Stand-in for expo-speech-recognition's RecognitionState (placeholder name).
package unnamed;

/**
 * Where a speech recognition session stands.
 */
public enum RecognitionState {
    INACTIVE,
    STARTING,
    RECOGNIZING
}
