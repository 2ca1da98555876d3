// Stand-in for expo-speech-recognition's audio file streamer (placeholder name).
package unnamed;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Feeds an audio file to the recognizer: the file is copied into a pipe whose read end is
 * descriptor.
 */
public final class FileStreamer {
    public final File file;
    public final ParcelFileDescriptor descriptor;
    private final ParcelFileDescriptor sink;

    public FileStreamer(File file) throws IOException {
        this.file = file;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        this.descriptor = pipe[0];
        this.sink = pipe[1];
    }

    /** Copies the whole file, then closes the write end so the reader sees the end of the audio. */
    void stream() throws IOException {
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(sink)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
