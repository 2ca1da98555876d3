/*
 * Calls HpkeSeal.encrypt through the JavaScript runtime and opens the result with a Bouncy Castle
 * HPKE recipient. This checks the envelope's plain fields, the AAD layout and the trimming of the
 * value. The second test checks that each bad value, key or context comes back as its own refusal
 * code. The recipient key pair is made fresh for each test instance and passed to the module as
 * unpadded base64url of the serialized public key.
 */
package com.norverio.hpkeseal

import com.norverio.javascript.JavaScript
import expo.modules.kotlin.exception.CodedException
import java.security.MessageDigest
import java.util.Base64
import org.bouncycastle.crypto.hpke.HPKE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** HpkeSeal as JavaScript reaches it through the app's module list. */
@RunWith(RobolectricTestRunner::class)
class HpkeSealModuleTest {
  private val js = JavaScript.boot(RuntimeEnvironment.getApplication()) {}
  /**
   * open below only succeeds if the sealer used this same mode and set of suites.
   */
  private val hpke = HPKE(HPKE.mode_base, HPKE.kem_P256_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_AES_GCM128)
  private val recipient = hpke.generatePrivateKey()
  private val publicKeyBytes = hpke.serializePublicKey(recipient.public)
  private val publicKey = b64(publicKeyBytes)
  private val context =
    mapOf(
      "deviceId" to "dev-1",
      "botId" to "bot_7",
      "threadId" to "t-1",
      "messageId" to "m-1",
      "target" to "password",
      "requestKey" to "rk-1",
    )

  private fun encrypt(value: String, key: String = publicKey, ctx: Map<String, Any?> = context) =
    js.call("HpkeSeal", "encrypt", listOf(value, key, ctx)) as Map<*, *>

  @Test
  fun theRecipientOpensTheSealedCredential() {
    val envelope = encrypt("  hunter2 \n")
    // keyId is the first 16 bytes of SHA-256 over the serialized public key, in unpadded
    // base64url.
    val keyId = b64(MessageDigest.getInstance("SHA-256").digest(publicKeyBytes).copyOf(16))
    assertEquals(
      mapOf("version" to 1, "threadId" to "t-1", "keyId" to keyId, "deviceId" to "dev-1", "target" to "password",
        "requestKey" to "rk-1"),
      envelope.filterKeys { it != "encapsulatedKey" && it != "ciphertext" },
    )
    // The AAD is the label, keyId and context values, one per line in this order; botId and
    // messageId are bound in the AAD but left out of the envelope.
    val aad = "norverio-phone-credential-v1\n$keyId\ndev-1\nbot_7\nt-1\nm-1\npassword\nrk-1"
    val opened =
      hpke.open(
        unb64(envelope["encapsulatedKey"]), recipient, PhoneSecretCrypto.INFO.toByteArray(), aad.toByteArray(),
        unb64(envelope["ciphertext"]), null, null, null,
      )
    // Surrounding spaces and the newline are trimmed before sealing.
    assertEquals("hunter2", String(opened))
    // Each seal has its own ephemeral key.
    assertNotEquals(envelope["encapsulatedKey"], encrypt("hunter2")["encapsulatedKey"])
    // The limit counts UTF-8 bytes after trimming: 2048 two-byte characters pass.
    encrypt(" " + "é".repeat(2048) + " ")
  }

  @Test
  fun eachRefusalReachesJavaScriptAsItsCode() {
    // Returns "sealed" on success, or otherwise the refusal code after checking that the message
    // equals the code.
    fun refusal(value: String, key: String = publicKey, ctx: Map<String, Any?> = context): String {
      val error = try {
        encrypt(value, key, ctx)
        return "sealed"
      } catch (e: CodedException) {
        e
      }
      assertEquals(error.code, error.message)
      return error.code
    }
    // Changes the last byte of the y coordinate, so the point is no longer on the curve.
    val offCurve = publicKeyBytes.copyOf().also { it[64] = (it[64] + 1).toByte() }
    // Keeps all 65 bytes but changes the prefix to the compressed form.
    val compressed = publicKeyBytes.copyOf().also { it[0] = 0x02 }

    // A value that is blank after trimming is refused.
    assertEquals("INVALID_CREDENTIAL", refusal(" \n "))
    // 2049 two-byte characters make 4098 bytes, which is over the limit.
    assertEquals("INVALID_CREDENTIAL", refusal("é".repeat(2049)))
    // An empty value is refused as a credential before the bad key is looked at.
    assertEquals("INVALID_CREDENTIAL", refusal("", key = "not a key"))
    assertEquals("INVALID_PUBLIC_KEY", refusal("x", key = b64(offCurve)))
    assertEquals("INVALID_PUBLIC_KEY", refusal("x", key = b64(compressed)))
    // An added padding character makes the key invalid.
    assertEquals("INVALID_PUBLIC_KEY", refusal("x", key = "$publicKey="))
    // 64 bytes is one short of an uncompressed point.
    assertEquals("INVALID_PUBLIC_KEY", refusal("x", key = b64(publicKeyBytes.copyOf(64))))
    assertEquals("INVALID_REQUEST", refusal("x", ctx = context + ("target" to "9lives")))
    assertEquals("INVALID_REQUEST", refusal("x", ctx = context + ("botId" to "bot/7")))
    assertEquals("INVALID_REQUEST", refusal("x", ctx = context + ("messageId" to "m".repeat(129))))
    // A target starting with a digit, a slash in botId, a 129-character messageId and a missing
    // deviceId are each refused.
    assertEquals("INVALID_REQUEST", refusal("x", ctx = context - "deviceId"))
  }

  /**
   * URL-safe alphabet without padding, the encoding the module is given and returns.
   */
  private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

  private fun unb64(text: Any?) = Base64.getUrlDecoder().decode(text as String)
}
