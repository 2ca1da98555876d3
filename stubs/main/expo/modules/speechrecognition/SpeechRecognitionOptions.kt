// Stands in for expo-speech-recognition's SpeechRecognitionOptions record (the options JavaScript passes to start).
package expo.modules.speechrecognition

class SpeechRecognitionOptions(
    val lang: String = "en-US",
    val interimResults: Boolean = false,
    val requiresOnDeviceRecognition: Boolean? = false,
    val androidRecognitionServicePackage: String? = null,
    val recordingOptions: RecordingOptions? = null,
    val audioSource: AudioSourceOptions? = null,
)

/** Keeps the recognized audio in a file when [persist] is set. */
class RecordingOptions(
    val persist: Boolean = false,
    val outputDirectory: String? = null,
    val outputSampleRate: Int? = null,
)

/** Recognizes 16-bit PCM from the file at [uri] in place of the microphone. */
class AudioSourceOptions(
    val uri: String,
    val sampleRate: Int? = null,
)
