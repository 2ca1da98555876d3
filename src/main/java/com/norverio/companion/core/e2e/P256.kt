/*
 * Wraps JCA elliptic-curve calls for the secp256r1 curve in the fixed byte formats the handshake
 * uses: 65-byte uncompressed public points and 32-byte private scalars and shared secrets. Public
 * bytes are checked against the curve equation before JCA sees them, and invalid points and
 * scalars surface as NoiseError rather than as JCA exceptions.
 */
package com.norverio.companion.core.e2e

import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.InvalidKeySpecException
import javax.crypto.KeyAgreement

object P256 {
    /**
     * p is the modulus for the coordinate range checks and the curve equation, b is the constant
     * term in that equation, and n is the exclusive upper bound for private scalars.
     */
    private val p = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    private val b = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    private val n = BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)
    private val three = BigInteger.valueOf(3)
    /**
     * The curve parameters are read once, on first use, from a throwaway generated key pair rather
     * than built from the constants above.
     */
    private val params: ECParameterSpec by lazy {
        val generator = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }
        (generator.generateKeyPair().public as ECPublicKey).params
    }

    /**
     * toByteArray is minimal two's complement, so a value with its top bit set gains a leading
     * zero byte, which is dropped, and a small value is left-padded to 32 bytes.
     */
    private fun fixed32(value: BigInteger): ByteArray {
        val bytes = value.toByteArray()
        return when {
            bytes.size == 32 -> bytes
            bytes.size > 32 -> bytes.copyOfRange(bytes.size - 32, bytes.size)
            else -> ByteArray(32 - bytes.size) + bytes
        }
    }

    fun dh(privateKey: P256KeyPair, publicKeyBytes: ByteArray): ByteArray =
        dh(privateKey.privateKey, publicKeyBytes)

    internal fun dh(privateKey: ECPrivateKey, publicKeyBytes: ByteArray): ByteArray {
        val publicKey = requirePublicKey(publicKeyBytes)
        return try {
            val agreement = KeyAgreement.getInstance("ECDH")
            agreement.init(privateKey)
            agreement.doPhase(publicKey, true)
            val shared = agreement.generateSecret()
            if (shared.size != 32) throw NoiseError("bad_point")
            shared
        } catch (_: GeneralSecurityException) {
            throw NoiseError("bad_point")
        } catch (_: IllegalStateException) {
            throw NoiseError("bad_point")
        }
    }

    /**
     * Produces the 65-byte form that isValidPublicKey accepts: prefix 4, then X and Y as 32 bytes
     * each.
     */
    internal fun encode(key: ECPublicKey): ByteArray =
        byteArrayOf(4) + fixed32(key.w.affineX) + fixed32(key.w.affineY)

    @Throws(NoiseError::class)
    fun requirePublicKey(bytes: ByteArray): ECPublicKey {
        if (!isValidPublicKey(bytes)) throw NoiseError("bad_point")
        return try {
            val point = ECPoint(
                BigInteger(1, bytes.copyOfRange(1, 33)),
                BigInteger(1, bytes.copyOfRange(33, 65)),
            )
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params)) as ECPublicKey
        } catch (_: GeneralSecurityException) {
            throw NoiseError("bad_point")
        }
    }

    fun isValidPublicKey(bytes: ByteArray): Boolean {
        // Only the uncompressed encoding is accepted: 1 prefix byte plus two 32-byte coordinates.
        if (bytes.size != 65 || bytes[0] != 4.toByte()) return false
        val x = BigInteger(1, bytes.copyOfRange(1, 33))
        val y = BigInteger(1, bytes.copyOfRange(33, 65))
        // Coordinates must be reduced field elements.
        if (x >= p || y >= p) return false
        // Checks y² ≡ x³ − 3x + b (mod p), so points off the curve are rejected before any key
        // agreement.
        return y.multiply(y).mod(p) ==
            x.multiply(x).multiply(x).subtract(three.multiply(x)).add(b).mod(p)
    }

    @Throws(NoiseError::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    internal fun privateKey(scalar: ByteArray): ECPrivateKey {
        if (scalar.size != 32) throw NoiseError("bad_private_key")
        val value = BigInteger(1, scalar)
        if (value.signum() == 0 || value >= n) throw NoiseError("bad_private_key")
        return KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(value, params)) as ECPrivateKey
    }
}
