// Stand-in for kotlin.jvm.functions.Function0 under a placeholder name.
package unnamed;

import kotlin.jvm.functions.Function0;

public interface NoArgFunction extends Function0<Object> {
}
