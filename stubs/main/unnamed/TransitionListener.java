// Stand-in for the keyboard insets animation react-native-keyboard-controller follows (placeholder name).
package unnamed;

/**
 * A keyboard transition that a KeyboardAnimationManager follows.
 */
public interface TransitionListener {
}
