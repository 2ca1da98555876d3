// Stand-in for media3-session's settable future of a custom command's SessionResult (placeholder name).
package unnamed;

import com.google.common.util.concurrent.AbstractFuture;

/**
 * The pending result of a custom session command, completed by whoever runs the command.
 */
public final class CallbackFuture extends AbstractFuture<CommandResult> {
    @Override
    public boolean set(CommandResult value) {
        return super.set(value);
    }

    @Override
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }
}
