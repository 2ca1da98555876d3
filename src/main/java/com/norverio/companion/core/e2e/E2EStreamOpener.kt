package com.norverio.companion.core.e2e

/**
 * Opens one blocking [E2EStream].
 */
fun interface E2EStreamOpener {
    /**
     * Being a fun interface, an opener can be written as a lambda.
     */
    fun openStream(timeoutMs: Int): E2EStream
}
