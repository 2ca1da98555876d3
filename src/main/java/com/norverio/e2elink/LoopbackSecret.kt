/*
 * Holds one secret per process: 32 bytes from SecureRandom, Base64URL-encoded by E2EBytes when the
 * object first loads. It is the default value that LoopbackListener compares incoming requests
 * against.
 */
package com.norverio.e2elink

import com.norverio.companion.core.e2e.E2EBytes
import java.security.SecureRandom

/**
 * The process's loopback secret, generated once.
 *
 * This is a shared-secret request gate, not an authentication scheme: anything
 * able to read process memory has already won.
 */
internal object LoopbackSecret {
    /** The header a correct caller injects on every request. */
    const val HEADER_NAME = "X-OMB-Loopback"

    /** 32 random bytes, Base64URL-encoded. */
    val current: String = run {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        E2EBytes.base64Url(bytes)
    }
}
