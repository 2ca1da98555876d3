// Stand-in for dynamicanimation's AnimationHandler.DurationScaleChangeListener33 (placeholder name).
package unnamed;

/**
 * Holds the duration scale listener while one is registered.
 */
public final class DurationScaleListenerHolder {
    public Object listener;
}
