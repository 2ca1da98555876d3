// Stand-in for media3-session's controller-disconnect callback (placeholder name).
package unnamed;

/**
 * Told when a controller disconnects, with the session's current state.
 */
public interface DisconnectHandler {
    void onDisconnected(Object sessionState);
}
