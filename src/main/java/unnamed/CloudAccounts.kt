package unnamed

import kotlinx.serialization.Serializable

/**
 * The stored cloud account descriptors: the active account and the accounts waiting, each the
 * JSON text JavaScript wrote, or null.
 */
@Serializable
data class CloudAccounts(val active: String?, val waiting: String?)
