/*
 * Pairs a JCA private key with its 65-byte uncompressed public key, the form that P256.dh and the
 * handshake messages use. The constructor is internal, so pairs come from generate, which can take
 * a caller's SecureRandom, or from fromRaw.
 */
package com.norverio.companion.core.e2e

import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException

class P256KeyPair internal constructor(
    internal val privateKey: ECPrivateKey,
    val publicKey: ByteArray,
) {
    companion object {
        fun generate(random: SecureRandom? = null): P256KeyPair {
            val generator = KeyPairGenerator.getInstance("EC")
            if (random == null) generator.initialize(ECGenParameterSpec("secp256r1"))
            else generator.initialize(ECGenParameterSpec("secp256r1"), random)
            val pair = generator.generateKeyPair()
            val privateKey = pair.private as ECPrivateKey
            val publicKey = P256.encode(pair.public as ECPublicKey)
            return P256KeyPair(privateKey, publicKey)
        }

        @Throws(NoiseError::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        fun fromRaw(privateKey: ByteArray, publicKey: ByteArray): P256KeyPair {
            val key = P256.privateKey(privateKey)
            P256.requirePublicKey(publicKey)
            // The public bytes are copied, so later changes to the caller's array leave the pair
            // unchanged.
            return P256KeyPair(key, publicKey.copyOf())
        }
    }
}
