// Stand-in for expo-audio's AudioPlaylist.
package expo.modules.audio;

import unnamed.LockScreenPlayer;

/** A player of a list of sources. */
public class AudioPlaylist extends BaseAudioPlayer implements LockScreenPlayer {
}
