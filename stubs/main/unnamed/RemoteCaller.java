// Stand-in for androidx.media's MediaSessionManager.RemoteUserInfo (placeholder name).
package unnamed;

/**
 * The app on the other side of a session connection.
 */
public final class RemoteCaller {
    public final String packageName;
    public final int uid;
    public final int pid;

    public RemoteCaller(String packageName, int uid, int pid) {
        this.packageName = packageName;
        this.uid = uid;
        this.pid = pid;
    }
}
