// Stand-in for expo-speech-recognition's audio recorder that feeds the recognizer and a file (placeholder name).
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records 16-bit mono PCM from the microphone while a recognition runs. Each block read goes to the
 * recognizer through a pipe, whose read end is source, and into a WAV file at outputFile.
 */
public final class AudioRecorder {
    public final int sampleRate;
    public final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    public final int bufferSize;
    public final File outputFile;
    public final String outputUri;
    public final ParcelFileDescriptor source;
    private final ParcelFileDescriptor sink;
    public AudioRecord audioRecord;
    private boolean released;
    public volatile boolean isRecording;
    public Long endTime;

    public AudioRecorder(File outputFile, int sampleRate) throws IOException {
        this.outputFile = outputFile;
        this.outputUri = "file://" + outputFile.getAbsolutePath();
        this.sampleRate = sampleRate;
        this.bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        this.source = pipe[0];
        this.sink = pipe[1];
    }

    /**
     * Reads the microphone until stop, then completes the WAV header and releases the AudioRecord
     * and the pipe. A recognizer that stops reading ends the loop too.
     */
    void pipeAudio() {
        byte[] buffer = new byte[bufferSize];
        try (RandomAccessFile file = new RandomAccessFile(outputFile, "rw");
             OutputStream recognizer = new ParcelFileDescriptor.AutoCloseOutputStream(sink)) {
            file.setLength(0);
            file.write(new byte[44]);
            int read;
            while (isRecording && (read = audioRecord.read(buffer, 0, buffer.length)) > 0) {
                file.write(buffer, 0, read);
                recognizer.write(buffer, 0, read);
            }
            file.seek(0);
            file.write(wavHeader((int) file.length() - 44));
        } catch (IOException e) {
            SpeechService.log("Recording stopped: " + e.getMessage());
        } finally {
            release();
        }
    }

    private byte[] wavHeader(int dataSize) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        return header.array();
    }

    /** Ends recording and notes the end time. Without a running read loop it releases at once. */
    public synchronized void stop() {
        boolean wasRecording = isRecording && !released;
        isRecording = false;
        endTime = System.currentTimeMillis();
        if (wasRecording) {
            audioRecord.stop();
        } else {
            release();
        }
    }

    private synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        if (audioRecord != null) {
            audioRecord.release();
        }
        try {
            sink.close();
            source.close();
        } catch (IOException ignored) {
        }
    }
}
