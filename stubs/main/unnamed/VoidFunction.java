// Stand-in for kotlin.jvm.functions.Function0<Unit> under a placeholder name.
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface VoidFunction extends Function0<Unit> {
}
