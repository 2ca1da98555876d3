// Stand-in for media3-session's PlayerWrapper (placeholder name).
package unnamed;

/**
 * The player a media session drives. Command numbers are those of isCommandAvailable.
 */
public interface PlayerAdapter {
    /**
     * Every method here is abstract, unlike media3's PlayerWrapper, a class forwarding such calls
     * to its wrapped player.
     */
    void addListener(SessionPlayerListener listener);

    boolean isCommandAvailable(int command);

    Object getAvailableCommands();

    void play();

    void pause();

    Object getPlayerError();

    Object createSessionPositionInfo();

    Object createPositionInfo();

    Object getPlaybackParameters();

    int getRepeatMode();

    boolean getShuffleModeEnabled();

    Object getVideoSize();

    Object getCurrentTimeline();

    MetadataInfo getPlaylistMetadata();

    float getVolume();

    AudioAttrs getAudioAttributes();

    CueList getCurrentCues();

    Object getDeviceInfo();

    int getDeviceVolume();

    boolean isDeviceMuted();

    boolean getPlayWhenReady();

    int getPlaybackSuppressionReason();

    int getPlaybackState();

    boolean isPlaying();

    boolean isLoading();

    Object getMediaMetadata();

    long getSeekBackIncrement();

    long getSeekForwardIncrement();

    long getMaxSeekToPreviousPosition();

    TrackGroups getCurrentTracks();

    Object getTrackSelectionParameters();
}
