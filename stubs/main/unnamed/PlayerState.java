// Stand-in for media3-session's PlayerInfo (placeholder name).
package unnamed;

/**
 * A snapshot of a session's player, as controllers are told of it.
 */
public final class PlayerState {
    /**
     * This default leaves the position infos, playback parameters, video size, timeline, device
     * info, media metadata and track selection parameters null, unlike media3's
     * PlayerInfo.DEFAULT, which fills them with each type's default or empty object; the seek
     * increments of 5000, 15000 and 3000 ms match media3's defaults.
     */
    public static final PlayerState DEFAULT = new PlayerState(
            null, 0, null, null, null, 0,
            null, 0, false, null, null, 0,
            MetadataInfo.EMPTY, 1.0f, 1.0f, AudioAttrs.DEFAULT, 0, CueList.EMPTY,
            null, 0, false, false, 1, 0,
            1, false, false, null, 5000, 15000,
            3000, TrackGroups.EMPTY, null);

    public final Object playerError;
    public final int mediaItemTransitionReason;
    public final Object sessionPositionInfo;
    public final Object oldPositionInfo;
    public final Object newPositionInfo;
    public final int discontinuityReason;
    public final Object playbackParameters;
    public final int repeatMode;
    public final boolean shuffleModeEnabled;
    public final Object videoSize;
    public final Object timeline;
    public final int timelineChangeReason;
    public final MetadataInfo playlistMetadata;
    public final float volume;
    public final float speed;
    public final AudioAttrs audioAttributes;
    public final int audioSessionId;
    public final CueList cues;
    public final Object deviceInfo;
    public final int deviceVolume;
    public final boolean deviceMuted;
    public final boolean playWhenReady;
    public final int playWhenReadyChangeReason;
    public final int playbackSuppressionReason;
    public final int playbackState;
    public final boolean isPlaying;
    public final boolean isLoading;
    public final Object mediaMetadata;
    public final long seekBackIncrementMs;
    public final long seekForwardIncrementMs;
    public final long maxSeekToPreviousPositionMs;
    public final TrackGroups currentTracks;
    public final Object trackSelectionParameters;

    public PlayerState(
            Object playerError,
            int mediaItemTransitionReason,
            Object sessionPositionInfo,
            Object oldPositionInfo,
            Object newPositionInfo,
            int discontinuityReason,
            Object playbackParameters,
            int repeatMode,
            boolean shuffleModeEnabled,
            Object videoSize,
            Object timeline,
            int timelineChangeReason,
            MetadataInfo playlistMetadata,
            float volume,
            float speed,
            AudioAttrs audioAttributes,
            int audioSessionId,
            CueList cues,
            Object deviceInfo,
            int deviceVolume,
            boolean deviceMuted,
            boolean playWhenReady,
            int playWhenReadyChangeReason,
            int playbackSuppressionReason,
            int playbackState,
            boolean isPlaying,
            boolean isLoading,
            Object mediaMetadata,
            long seekBackIncrementMs,
            long seekForwardIncrementMs,
            long maxSeekToPreviousPositionMs,
            TrackGroups currentTracks,
            Object trackSelectionParameters) {
        this.playerError = playerError;
        this.mediaItemTransitionReason = mediaItemTransitionReason;
        this.sessionPositionInfo = sessionPositionInfo;
        this.oldPositionInfo = oldPositionInfo;
        this.newPositionInfo = newPositionInfo;
        this.discontinuityReason = discontinuityReason;
        this.playbackParameters = playbackParameters;
        this.repeatMode = repeatMode;
        this.shuffleModeEnabled = shuffleModeEnabled;
        this.videoSize = videoSize;
        this.timeline = timeline;
        this.timelineChangeReason = timelineChangeReason;
        this.playlistMetadata = playlistMetadata;
        this.volume = volume;
        this.speed = speed;
        this.audioAttributes = audioAttributes;
        this.audioSessionId = audioSessionId;
        this.cues = cues;
        this.deviceInfo = deviceInfo;
        this.deviceVolume = deviceVolume;
        this.deviceMuted = deviceMuted;
        this.playWhenReady = playWhenReady;
        this.playWhenReadyChangeReason = playWhenReadyChangeReason;
        this.playbackSuppressionReason = playbackSuppressionReason;
        this.playbackState = playbackState;
        this.isPlaying = isPlaying;
        this.isLoading = isLoading;
        this.mediaMetadata = mediaMetadata;
        this.seekBackIncrementMs = seekBackIncrementMs;
        this.seekForwardIncrementMs = seekForwardIncrementMs;
        this.maxSeekToPreviousPositionMs = maxSeekToPreviousPositionMs;
        this.currentTracks = currentTracks;
        this.trackSelectionParameters = trackSelectionParameters;
    }
}
