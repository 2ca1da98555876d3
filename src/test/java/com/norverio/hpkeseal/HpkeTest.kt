/*
 * Checks Hpke.seal against a fixed known-answer vector by passing in the vector's ephemeral key
 * pair, so the output is fixed and must match the expected encapsulated key and ciphertext byte
 * for byte. keyPair rebuilds a JCA P-256 key pair from a raw scalar and uncompressed point bytes,
 * and hex turns the vector strings into bytes.
 */
package com.norverio.hpkeseal

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Test

/** RFC 9180, A.3.1: DHKEM(P-256, HKDF-SHA256), HKDF-SHA256, AES-128-GCM, base mode, sequence 0. */
class HpkeTest {
  private val info = hex("4f6465206f6e2061204772656369616e2055726e")
  private val skEm = hex("4995788ef4b9d6132b249ce59a77281493eb39af373d236a1fe415cb0c2d7beb")
  private val pkEm =
    hex(
      "04a92719c6195d5085104f469a8b9814d5838ff72b60501e2c4466e5e67b325ac98536d7b61a1af4b78e5b7f951c0900be863c403ce65c9bfcb9382657222d18c4",
    )
  private val pkRm =
    hex(
      "04fe8c19ce0905191ebc298a9245792531f26f0cece2460639e8bc39cb7f706a826a779b4cf969b8a0e539c7f62fb3d30ad6aa8f80e30f1d128aafd68a2ce72ea0",
    )
  private val pt = hex("4265617574792069732074727574682c20747275746820626561757479")
  private val aad = hex("436f756e742d30")
  private val ct =
    hex("5ad590bb8baa577f8619db35a36311226a896e7342a6d836d8b7bcd2f20b6c7f9076ac232e3ab2523f39513434")

  @Test
  fun sealWithTheVectorsEphemeralKeyGivesItsEncAndCiphertext() {
    // Supplying the ephemeral key pair replaces random generation, and that is what makes the
    // encapsulated key and ciphertext repeatable.
    val sealed = Hpke.seal(pkRm, info, aad, pt, keyPair(skEm, pkEm))
    assertArrayEquals(pkEm, sealed.encapsulatedKey)
    assertArrayEquals(ct, sealed.ciphertext)
  }

  private fun keyPair(secret: ByteArray, public: ByteArray): KeyPair {
    // Gets the secp256r1 curve parameters from the platform, so the key specs need no hand-written
    // constants.
    val curve =
      AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
        .getParameterSpec(ECParameterSpec::class.java)
    val factory = KeyFactory.getInstance("EC")
    // An uncompressed point is a prefix byte, then 32 bytes of x and 32 bytes of y; BigInteger(1,
    // …) reads each one as unsigned.
    val point = ECPoint(BigInteger(1, public.copyOfRange(1, 33)), BigInteger(1, public.copyOfRange(33, 65)))
    return KeyPair(
      factory.generatePublic(ECPublicKeySpec(point, curve)),
      factory.generatePrivate(ECPrivateKeySpec(BigInteger(1, secret), curve)),
    )
  }

  /**
   * Reads two hex digits per byte and accepts either case; the input must have an even length.
   */
  private fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
