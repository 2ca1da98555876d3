/*
 * Runs the phone's side of the two-message handshake that NoiseResponder answers. The constructor
 * validates its inputs and builds message1 by mixing in the PSK, a fresh or injected ephemeral key
 * and that key's DH with the remote static key, then encrypting payload1. finish then mixes in the
 * computer's ephemeral key and the ephemeral-ephemeral DH, decrypts payload 2 and checks it
 * against conn before returning session keys. The steps must stay in the same order as in
 * NoiseResponder, and finish may be called only once.
 */
package com.norverio.companion.core.e2e

class PhoneHandshake @Throws(NoiseError::class) constructor(
    remoteStatic: ByteArray,
    psk: ByteArray,
    transport: Byte,
    payload1: ByteArray,
    private val conn: String,
    ephemeral: P256KeyPair? = null,
    trace: MutableList<NoiseTraceStep>? = null,
) {
    private val state: SymmetricState
    private val ephemeral: P256KeyPair
    private var done = false

    val message1: ByteArray

    init {
        if (!P256.isValidPublicKey(remoteStatic)) throw NoiseError("bad_point")
        if (psk.size != 32) throw NoiseError("bad_psk")
        if (payload1.size > Noise.MAX_HANDSHAKE_PAYLOAD) throw NoiseError("payload_too_large")

        state = SymmetricState.initialized(transport, remoteStatic, trace)
        state.mixKeyAndHash(psk)
        state.mark("msg1.psk")

        this.ephemeral = ephemeral ?: P256KeyPair.generate()
        val publicKey = this.ephemeral.publicKey
        state.mixHash(publicKey)
        state.mixKey(publicKey)
        state.mark("msg1.e")
        state.mixKey(P256.dh(this.ephemeral, remoteStatic))
        state.mark("msg1.es")
        message1 = publicKey + state.encryptAndHash(payload1)
        state.mark("msg1.payload")
    }

    val trace: List<NoiseTraceStep>?
        get() = state.steps

    /** Consume message 2 and return transport keys only after the framed payload checks out. */
    @Throws(NoiseError::class)
    fun finish(message2: ByteArray): SessionKeys {
        if (done) throw NoiseError("finished")
        // done is set before any check, so a failed finish cannot be retried on the same object.
        done = true
        if (message2.size < Noise.MIN_HANDSHAKE_MESSAGE || message2.size > Noise.MAX_HANDSHAKE_MESSAGE) {
            throw NoiseError("message2_size")
        }
        // message2 mirrors message1: the computer's ephemeral public key, then the encrypted
        // payload.
        val computerEphemeral = message2.copyOfRange(0, Noise.PUBLIC_KEY_BYTES)
        val ee = P256.dh(this.ephemeral, computerEphemeral)
        state.mixHash(computerEphemeral)
        state.mixKey(computerEphemeral)
        state.mark("msg2.e")
        state.mixKey(ee)
        state.mark("msg2.ee")
        val payload2 = state.decryptAndHash(message2.copyOfRange(Noise.PUBLIC_KEY_BYTES, message2.size))
        state.mark("msg2.payload")
        when (Noise.checkPayload2(payload2, conn)) {
            Noise.Payload2Check.OK -> Unit
            Noise.Payload2Check.VERSION -> throw NoiseError("payload2_version")
            Noise.Payload2Check.CONN -> throw NoiseError("payload2_conn")
        }
        return SessionKeys.from(state, true)
    }
}
