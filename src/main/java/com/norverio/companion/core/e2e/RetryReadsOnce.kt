package com.norverio.companion.core.e2e

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retry an idempotent request (GET/HEAD) once after an [IOException], unless the call was
 * canceled. Other methods are never replayed.
 */
public object RetryReadsOnce : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            return chain.proceed(request)
        } catch (failure: IOException) {
            // Replaying other methods could repeat their effects, so the failure is rethrown.
            if (request.method != "GET" && request.method != "HEAD") throw failure
            if (chain.call().isCanceled()) throw failure
            // A second failure propagates and there is no further attempt.
            return chain.proceed(request)
        }
    }
}
