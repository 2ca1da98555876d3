/*
 * Holds the Noise handshake's symmetric state: transcript hash h, chaining key ck and the current
 * cipher. initialized hashes the protocol name, then the prologue, then the responder's static key
 * as the pre-message. The handshake then feeds key material through mixKey or mixKeyAndHash and
 * protects payloads with encryptAndHash or decryptAndHash. Both of those fold the ciphertext into
 * h, so both sides reach the same transcript, and split derives the two transport ciphers from the
 * final ck. The optional trace gets a hex snapshot of h, ck and the cipher key at each mark.
 */
package com.norverio.companion.core.e2e

/** Noise symmetric state — the transcript hash h, chaining key ck, and one cipher. */
internal class SymmetricState private constructor(
    var h: ByteArray,
    var ck: ByteArray,
    private val trace: MutableList<NoiseTraceStep>?,
) {
    companion object {
        fun initialize(trace: MutableList<NoiseTraceStep>? = null): SymmetricState {
            val protocol = Noise.PROTOCOL_NAME.toByteArray(Charsets.UTF_8)
            // A name of at most 32 bytes is zero-padded to 32; a longer one is hashed. ck gets its
            // own copy so the two arrays are never shared.
            val h0 = if (protocol.size <= 32) protocol.copyOf(32) else E2EBytes.sha256(protocol)
            return SymmetricState(h0, h0.copyOf(), trace)
        }

        internal fun initialized(
            transport: Byte,
            responderStatic: ByteArray,
            trace: MutableList<NoiseTraceStep>?,
        ): SymmetricState {
            val state = initialize(trace)
            state.mark("init")
            state.mixHash(Noise.prologue(transport))
            state.mark("prologue")
            state.mixHash(responderStatic) // the pre-message: s
            state.mark("s")
            return state
        }
    }

    var cipher: CipherState = CipherState()
        private set

    val steps: List<NoiseTraceStep>? get() = trace

    fun mixHash(data: ByteArray) {
        h = E2EBytes.sha256(h, data)
    }

    fun mixKey(ikm: ByteArray) {
        // HKDF yields two outputs: the new ck and the key for a fresh CipherState that replaces
        // the old one.
        val parts = Noise.hkdf(ck, ikm, 2)
        ck = parts[0]
        cipher = CipherState(parts[1])
    }

    fun mixKeyAndHash(ikm: ByteArray) {
        val parts = Noise.hkdf(ck, ikm, 3)
        ck = parts[0]
        mixHash(parts[1])
        cipher = CipherState(parts[2])
    }

    fun encryptAndHash(plaintext: ByteArray): ByteArray {
        // The current h is the associated data and is updated only afterwards; both sides must
        // keep this order.
        val ciphertext = cipher.encryptWithAd(h, plaintext)
        mixHash(ciphertext)
        return ciphertext
    }

    fun decryptAndHash(ciphertext: ByteArray): ByteArray {
        val plaintext = cipher.decryptWithAd(h, ciphertext)
        // The ciphertext, not the plaintext, is hashed, matching what the encrypting side hashed.
        mixHash(ciphertext)
        return plaintext
    }

    /** Derives the two transport ciphers from ck. */
    fun split(): Pair<CipherState, CipherState> {
        // Empty input key material; the pair's order follows the HKDF output order.
        val parts = Noise.hkdf(ck, ByteArray(0), 2)
        return CipherState(parts[0]) to CipherState(parts[1])
    }

    /**
     * h, ck and the trace list are copied, but the clone shares the same CipherState instance.
     */
    fun clone(): SymmetricState =
        SymmetricState(
            h.copyOf(),
            ck.copyOf(),
            trace?.toMutableList(),
        ).also { it.cipher = cipher }

    fun mark(step: String) {
        // The cipher key is recorded as null when the cipher has no key.
        trace?.add(NoiseTraceStep(step, E2EBytes.hex(h), E2EBytes.hex(ck), cipher.keyBytes?.let(E2EBytes::hex)))
    }
}
