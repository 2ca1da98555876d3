/*
 * Answers PhoneHandshake's message 1: it finds the candidate whose PSK decrypts it, parses the
 * payload, and builds message 2 and the session keys. The mix steps must run in the same order as
 * on the phone side, or decryption fails. Bad size, bad point, no matching PSK or an unparsable
 * payload return null instead of throwing.
 */
package com.norverio.companion.core.e2e

object NoiseResponder {
    fun <Id> accept(staticKey: P256KeyPair, transport: Byte, candidates: List<Pair<Id, ByteArray>>, message1: ByteArray, ephemeral: P256KeyPair? = null, trace: MutableList<NoiseTraceStep>? = null, payload2: ((Noise.Payload1) -> ByteArray?)? = null): ComputerAccept<Id>? {
        if (message1.size < Noise.MIN_HANDSHAKE_MESSAGE || message1.size > Noise.MAX_HANDSHAKE_MESSAGE) return null
        // Message 1 is the phone's ephemeral public key followed by the encrypted payload.
        val phoneEphemeral = message1.copyOfRange(0, Noise.PUBLIC_KEY_BYTES)
        // es does not depend on the PSK, so it is computed once outside the loop.
        val es = try {
            P256.dh(staticKey, phoneEphemeral)
        } catch (_: NoiseError) {
            return null
        }
        val base = SymmetricState.initialized(transport, staticKey.publicKey, trace)
        val encryptedPayload = message1.copyOfRange(Noise.PUBLIC_KEY_BYTES, message1.size)
        var selected: Triple<Id, SymmetricState, ByteArray>? = null
        // Every candidate is tried, and the first that decrypts wins: with [(A, k1), (B, k2)]
        // where only k2 works, B is chosen.
        for ((id, psk) in candidates) {
            if (psk.size != 32) continue
            val state = base.clone()
            state.mixKeyAndHash(psk)
            state.mark("msg1.psk")
            state.mixHash(phoneEphemeral)
            state.mixKey(phoneEphemeral)
            state.mark("msg1.e")
            state.mixKey(es)
            state.mark("msg1.es")
            try {
                val payload = state.decryptAndHash(encryptedPayload)
                state.mark("msg1.payload")
                if (selected == null) selected = Triple(id, state, payload)
            } catch (_: NoiseError) {
                // Not this candidate's PSK; try the next one.
            }
        }
        val matched = selected ?: return null
        val decoded = Noise.parsePayload1(matched.third) ?: return null
        val computerEphemeral = ephemeral ?: P256KeyPair.generate()
        val computerPublic = computerEphemeral.publicKey
        matched.second.mixHash(computerPublic)
        matched.second.mixKey(computerPublic)
        matched.second.mark("msg2.e")
        matched.second.mixKey(P256.dh(computerEphemeral, phoneEphemeral))
        matched.second.mark("msg2.ee")
        // A null from payload2 falls back to the default payload for decoded.conn.
        val plaintextPayload2 = payload2?.invoke(decoded) ?: Noise.encodePayload2(decoded.conn)
        val encryptedPayload2 = matched.second.encryptAndHash(plaintextPayload2)
        matched.second.mark("msg2.payload")
        return ComputerAccept(
            id = matched.first,
            payload1 = decoded,
            message2 = computerPublic + encryptedPayload2,
            keys = SessionKeys.from(matched.second, false),
            trace = matched.second.steps,
        )
    }
}
