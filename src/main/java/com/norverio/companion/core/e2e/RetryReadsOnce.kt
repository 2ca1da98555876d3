package com.norverio.companion.core.e2e

import java.io.IOException
import unnamed.b49
import unnamed.hf9
import unnamed.tj5
import unnamed.uj5

/**
 * Retry an idempotent request (GET/HEAD) once after an [IOException], unless the client's
 * flag `w0` is set. Other methods are never replayed.
 */
public object RetryReadsOnce : uj5 {
    override fun intercept(chain: tj5): hf9 {
        chain as b49
        val request = chain.e
        try {
            return chain.b(request)
        } catch (failure: IOException) {
            // Replaying other methods could repeat their effects, so the failure is rethrown.
            if (request.b != "GET" && request.b != "HEAD") throw failure
            if (chain.a.w0) throw failure
            // A second failure propagates and there is no further attempt.
            return chain.b(request)
        }
    }
}
