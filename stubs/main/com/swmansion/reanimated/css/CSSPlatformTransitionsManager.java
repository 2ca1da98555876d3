// Stand-in for react-native-reanimated's CSSPlatformTransitionsManager, with its frame runnable.
package com.swmansion.reanimated.css;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps the running CSS transitions once per frame; a transition that reports it is done is dropped.
 */
public class CSSPlatformTransitionsManager {
    /**
     * One running transition: step applies the frame and returns false once the transition has ended.
     */
    public interface Transition {
        boolean step();
    }

    public final List<Transition> running = new ArrayList<>();

    /**
     * The frame runnable: steps every running transition and keeps those still going.
     */
    public static void stepTransitions(CSSPlatformTransitionsManager manager) {
        manager.running.removeIf(transition -> !transition.step());
    }
}
