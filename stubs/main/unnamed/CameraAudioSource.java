// Stand-in for CameraX video's AudioSource, its internal state unboxed by R8 to ints (placeholder name).
package unnamed;

/**
 * An audio source of a recording. state is CONFIGURED, STARTED or RELEASED (1, 2 and 3, the
 * state's ordinal plus one); audio is sent only while started.
 */
public class CameraAudioSource {
    public static final int CONFIGURED = 1;
    public static final int STARTED = 2;
    public static final int RELEASED = 3;

    public int state = CONFIGURED;
    public boolean sendingAudio;

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Sends audio exactly when the source is started.
     */
    public void updateSendingAudio() {
        this.sendingAudio = this.state == STARTED;
    }
}
