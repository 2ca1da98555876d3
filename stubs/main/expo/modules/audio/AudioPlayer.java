// Stand-in for expo-audio's AudioPlayer.
package expo.modules.audio;

import unnamed.LockScreenPlayer;

/** A player of one source. */
public class AudioPlayer extends BaseAudioPlayer implements LockScreenPlayer {
}
