/*
 * Seals one message to a recipient's P-256 public key. seal first checks that the key is a curve
 * point, then runs ECDH against an ephemeral pair and derives a shared secret under the KEM suite
 * id. That secret feeds the key schedule under the HPKE suite id, and the key and base nonce it
 * yields drive a single AES-GCM encryption. The object keeps no mutable state; only the curve
 * parameters are built lazily and then reused.
 */
package com.norverio.hpkeseal

import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * RFC 9180 HPKE in base mode with DHKEM(P-256, HKDF-SHA256), HKDF-SHA256 and AES-128-GCM: one
 * message sealed to a recipient's public key under a fresh ephemeral key.
 */
internal object Hpke {
  class Sealed(val encapsulatedKey: ByteArray, val ciphertext: ByteArray)

  private const val KEM_ID = 0x0010
  private const val KDF_ID = 0x0001
  private const val AEAD_ID = 0x0001
  private const val KEY_LENGTH = 16
  private const val NONCE_LENGTH = 12
  private const val SECRET_LENGTH = 32
  private const val TAG_BITS = 128
  private const val MODE_BASE: Byte = 0

  private val P = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
  private val B = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)

  /**
   * Suite ids are ASCII tags followed by two-byte ids: 5 bytes for the KEM one and 10 for the HPKE
   * one.
   */
  private val kemSuite = "KEM".ascii() + i2osp(KEM_ID)
  private val hpkeSuite = "HPKE".ascii() + i2osp(KEM_ID) + i2osp(KDF_ID) + i2osp(AEAD_ID)

  /**
   * Looked up once from the provider; both key generation and decode need it.
   */
  private val curve: ECParameterSpec by lazy {
    AlgorithmParameters.getInstance("EC")
        .apply { init(ECGenParameterSpec("secp256r1")) }
        .getParameterSpec(ECParameterSpec::class.java)
  }

  /**
   * Draws a fresh ephemeral pair on each call, so two seals of the same text differ.
   */
  fun seal(pkR: ByteArray, info: ByteArray, aad: ByteArray, pt: ByteArray): Sealed =
      seal(pkR, info, aad, pt, KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair())

  /** Seals with the given ephemeral key pair instead of a fresh one. */
  fun seal(pkR: ByteArray, info: ByteArray, aad: ByteArray, pt: ByteArray, ephemeral: KeyPair): Sealed {
    // This check must come first, because decode builds the key from raw coordinates without
    // checking them.
    require(isValidPoint(pkR)) { "recipient key is not a P-256 point" }
    val enc = encode(ephemeral.public as ECPublicKey)
    val dh =
        KeyAgreement.getInstance("ECDH").run {
          init(ephemeral.private)
          doPhase(decode(pkR), true)
          generateSecret()
        }
    // Both points are 65 bytes, so the KEM context is 130 bytes, with the ephemeral point first.
    val kemContext = enc + pkR
    val eaePrk = labeledExtract(kemSuite, ByteArray(0), "eae_prk", dh)
    val sharedSecret = labeledExpand(kemSuite, eaePrk, "shared_secret", kemContext, SECRET_LENGTH)

    val keyScheduleContext =
        byteArrayOf(MODE_BASE) +
            labeledExtract(hpkeSuite, ByteArray(0), "psk_id_hash", ByteArray(0)) +
            labeledExtract(hpkeSuite, ByteArray(0), "info_hash", info)
    // Here the shared secret is the salt and the input key material is empty.
    val secret = labeledExtract(hpkeSuite, sharedSecret, "secret", ByteArray(0))
    val key = labeledExpand(hpkeSuite, secret, "key", keyScheduleContext, KEY_LENGTH)
    // The first message of a context uses sequence number 0, so its nonce is the base nonce.
    val nonce = labeledExpand(hpkeSuite, secret, "base_nonce", keyScheduleContext, NONCE_LENGTH)

    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // GCM appends a 16-byte tag, so a 10-byte plaintext seals to 26 bytes.
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
    cipher.updateAAD(aad)
    return Sealed(enc, cipher.doFinal(pt))
  }

  /** True for a 65-byte SEC1 uncompressed point (0x04 || x || y) on P-256 with both coordinates below p. */
  fun isValidPoint(point: ByteArray): Boolean {
    if (point.size != 65 || point[0] != 0x04.toByte()) return false
    val x = BigInteger(1, point.copyOfRange(1, 33))
    val y = BigInteger(1, point.copyOfRange(33, 65))
    // Coordinates must be reduced, since a point whose x equals p would otherwise pass as x = 0.
    if (x >= P || y >= P) return false
    // y^2 = x^3 - 3x + b (mod p)
    val right = x.pow(3).subtract(x.multiply(BigInteger.valueOf(3))).add(B).mod(P)
    return y.pow(2).mod(P) == right
  }

  fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

  private fun decode(point: ByteArray): ECPublicKey {
    val x = BigInteger(1, point.copyOfRange(1, 33))
    val y = BigInteger(1, point.copyOfRange(33, 65))
    return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), curve)) as ECPublicKey
  }

  private fun encode(key: ECPublicKey): ByteArray =
      byteArrayOf(0x04) + key.w.affineX.unsigned32() + key.w.affineY.unsigned32()

  private fun BigInteger.unsigned32(): ByteArray {
    val bytes = toByteArray()
    return when {
      bytes.size == 32 -> bytes
      // A 256-bit value with its top bit set gets a leading zero sign byte from toByteArray,
      // making 33 bytes, and that byte is dropped; shorter values are left-padded with zeros.
      bytes.size > 32 -> bytes.copyOfRange(bytes.size - 32, bytes.size)
      else -> ByteArray(32 - bytes.size) + bytes
    }
  }

  private fun labeledExtract(suite: ByteArray, salt: ByteArray, label: String, ikm: ByteArray): ByteArray =
      hmac(if (salt.isEmpty()) ByteArray(32) else salt, "HPKE-v1".ascii() + suite + label.ascii() + ikm)

  private fun labeledExpand(
      suite: ByteArray,
      prk: ByteArray,
      label: String,
      info: ByteArray,
      length: Int
  ): ByteArray {
    // The output length leads as two bytes; for example, 12 becomes 0x00 0x0C.
    val labeledInfo = i2osp(length) + "HPKE-v1".ascii() + suite + label.ascii() + info
    val out = ByteArray(length)
    var block = ByteArray(0)
    var filled = 0
    var counter = 1
    while (filled < length) {
      // Each block is HMAC over the previous block, the info and a one-byte counter; for the
      // lengths used here (12, 16, 32) the first 32-byte block already suffices.
      block = hmac(prk, block + labeledInfo + byteArrayOf(counter.toByte()))
      val take = minOf(block.size, length - filled)
      block.copyInto(out, filled, 0, take)
      filled += take
      counter++
    }
    return out
  }

  private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
      Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        doFinal(data)
      }

  /**
   * Keeps only the low 16 bits, big-endian: 0x0010 gives the bytes 0x00, 0x10.
   */
  private fun i2osp(value: Int): ByteArray = byteArrayOf((value shr 8).toByte(), value.toByte())

  private fun String.ascii(): ByteArray = toByteArray(StandardCharsets.US_ASCII)
}
