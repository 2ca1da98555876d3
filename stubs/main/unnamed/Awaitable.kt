// Stand-in for kotlinx.coroutines.Deferred under a placeholder name.
package unnamed

import kotlinx.coroutines.Deferred

typealias Awaitable = Deferred<*>
