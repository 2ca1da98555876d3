// Stand-in for android.os.IInterface under a placeholder name.
package unnamed;

import android.os.IInterface;

public interface BinderInterface extends IInterface {
}
