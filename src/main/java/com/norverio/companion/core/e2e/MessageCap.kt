package com.norverio.companion.core.e2e

import okhttp3.OkHttpClient

/**
 * The size cap for a message the client receives.
 */
object MessageCap {
    /**
     * This is 256 KiB, or 262144 bytes.
     */
    const val MESSAGE_BUDGET_BYTES: Long = 256 * 1024

    /**
     * Returns a copy of [base] whose sockets count received bytes against [budget]. With [tls]
     * the SSL socket factory is wrapped; a client without a trust manager is returned unchanged.
     */
    fun client(
        base: OkHttpClient,
        budget: MessageBudget,
        tls: Boolean,
    ): OkHttpClient {
        if (!tls) {
            // Without TLS, only the plain socket factory is wrapped.
            return base.newBuilder().socketFactory(BudgetSocketFactory(base.socketFactory, budget)).build()
        }
        // sslSocketFactory takes a trust manager with the factory, so without one the base client
        // is returned with no counting.
        val baseTm = base.x509TrustManager ?: return base
        return base
            .newBuilder()
            .sslSocketFactory(BudgetSslSocketFactory(base.sslSocketFactory, budget), baseTm)
            .build()
    }
}
