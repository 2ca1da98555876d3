/*
 * Seals a phone credential to a device public key and packages the result for transport. encrypt
 * trims and size-checks the secret, then validates the key with normalizedPublicKey. It derives a
 * short key id with publicKeyId and binds the request context as authenticated data through
 * authenticatedData. It then calls Hpke.seal and base64url-encodes the two outputs into a
 * PhoneSecretEnvelope. Each rejection surfaces as a PhoneSecretException carrying a
 * PhoneSecretFailure.
 */
package com.norverio.hpkeseal

import java.nio.charset.StandardCharsets
import java.security.KeyPair
import java.util.Base64

object PhoneSecretCrypto {
  const val VERSION = 1

  const val INFO = "NorveRio phone credential v1"
  /**
   * The limit counts UTF-8 bytes after trimming, not characters.
   */
  const val MAXIMUM_CREDENTIAL_BYTES = 4_096
  private val encoder: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()

  fun authenticatedData(keyId: String, context: PhoneSecretRequestContext): ByteArray {
    val parts =
        listOf(
            context.deviceId,
            context.botId,
            context.threadId,
            context.messageId,
            context.requestKey,
        )
    // The key id must be exactly 22 base64url characters, which is what publicKeyId makes from 16
    // bytes (16 × 4 / 3, rounded up). No checked field can contain a newline, so the
    // newline-joined text below is unambiguous.
    if (!keyId.isBase64Url(22) || !parts.all { it.isRouteId() } ||
        !context.target.isTargetId()
    ) {
      throw PhoneSecretException(PhoneSecretFailure.INVALID_REQUEST)
    }

    // target sits between messageId and requestKey here, unlike in parts. botId and messageId are
    // bound only here and are not copied into the envelope.
    return listOf(
            "norverio-phone-credential-v1",
            keyId,
            context.deviceId,
            context.botId,
            context.threadId,
            context.messageId,
            context.target,
            context.requestKey,
        )
        .joinToString("\n")
        .toByteArray(StandardCharsets.UTF_8)
  }

  fun encrypt(
      rawValue: String,
      publicKey: String,
      context: PhoneSecretRequestContext
  ): PhoneSecretEnvelope = encrypt(rawValue, publicKey, context, null)

  /**
   * This overload lets internal callers supply the ephemeral key pair. The public overload passes
   * null, which selects the four-argument Hpke.seal call.
   */
  internal fun encrypt(
      rawValue: String,
      publicKey: String,
      context: PhoneSecretRequestContext,
      ephemeral: KeyPair?
  ): PhoneSecretEnvelope {
    // Trimming happens before the size check, so whitespace-only input becomes empty and is
    // rejected.
    val secret = rawValue.trim().toByteArray(StandardCharsets.UTF_8)
    try {
      if (secret.isEmpty() || secret.size > MAXIMUM_CREDENTIAL_BYTES) {
        throw PhoneSecretException(PhoneSecretFailure.INVALID_CREDENTIAL)
      }
      val normalizedKey =
          normalizedPublicKey(publicKey)
              ?: throw PhoneSecretException(PhoneSecretFailure.INVALID_PUBLIC_KEY)
      val publicKeyBytes =
          normalizedKey.decodeBase64Url()
              ?: throw PhoneSecretException(PhoneSecretFailure.INVALID_PUBLIC_KEY)

      // publicKeyId validates the key again and returns the 22-character id used in both the AAD
      // and the envelope.
      val keyId = publicKeyId(publicKey)
      val aad = authenticatedData(keyId, context)
      val info = INFO.toByteArray(StandardCharsets.UTF_8)
      // Only exceptions from Hpke.seal are mapped to ENCRYPTION_FAILED. Validation exceptions
      // thrown above propagate unchanged.
      val sealed =
          try {
            if (ephemeral == null) {
              Hpke.seal(publicKeyBytes, info, aad, secret)
            } else {
              Hpke.seal(publicKeyBytes, info, aad, secret, ephemeral)
            }
          } catch (_: Exception) {
            throw PhoneSecretException(PhoneSecretFailure.ENCRYPTION_FAILED)
          }

      return PhoneSecretEnvelope(
          version = VERSION,
          threadId = context.threadId,
          keyId = keyId,
          deviceId = context.deviceId,
          target = context.target,
          requestKey = context.requestKey,
          encapsulatedKey = encoder.encodeToString(sealed.encapsulatedKey),
          ciphertext = encoder.encodeToString(sealed.ciphertext),
      )
    } finally {
      // This runs on success and on every failure path, zeroing the trimmed secret bytes.
      secret.fill(0)
    }
  }

  fun normalizedPublicKey(encoded: String): String? {
    val bytes = encoded.decodeBase64Url() ?: return null
    // Only 65-byte SEC1 uncompressed points (0x04 prefix) that Hpke.isValidPoint accepts pass.
    // Re-encoding must also reproduce the input exactly, so each key has a single accepted
    // 87-character form.
    if (bytes.size != 65 || bytes[0] != 0x04.toByte() ||
        !Hpke.isValidPoint(bytes) ||
        encoder.encodeToString(bytes) != encoded
    ) {
      return null
    }
    return encoded
  }

  fun publicKeyId(encoded: String): String {
    val normalizedKey =
        normalizedPublicKey(encoded)
            ?: throw PhoneSecretException(PhoneSecretFailure.INVALID_PUBLIC_KEY)
    val keyBytes =
        normalizedKey.decodeBase64Url()
            ?: throw PhoneSecretException(PhoneSecretFailure.INVALID_PUBLIC_KEY)
    // The id is the first 16 bytes of the SHA-256 of the raw key bytes, encoded as 22 characters.
    return encoder.encodeToString(Hpke.sha256(keyBytes).copyOf(16))
  }

  private fun String.decodeBase64Url(): ByteArray? {
    // The character check rejects padding and standard-alphabet characters. A malformed length
    // makes the decoder throw, which is returned as null.
    if (isEmpty() || !all { it.isBase64UrlCharacter() }) return null
    return try {
      Base64.getUrlDecoder().decode(this)
    } catch (_: IllegalArgumentException) {
      null
    }
  }

  private fun String.isBase64Url(expectedLength: Int): Boolean =
      length == expectedLength && all { it.isBase64UrlCharacter() }

  private fun String.isRouteId(): Boolean {
    // Only ASCII characters pass, so the byte count equals the length and must be 1 to 128.
    val byteCount = toByteArray(StandardCharsets.UTF_8).size
    return byteCount in 1..128 && all { it.isBase64UrlCharacter() }
  }

  private fun String.isTargetId(): Boolean =
      length in 1..64 &&
          first().isAsciiLetter() &&
          all { it.isAsciiLetter() || it in '0'..'9' }

  private fun Char.isAsciiLetter(): Boolean = this in 'A'..'Z' || this in 'a'..'z'

  private fun Char.isBase64UrlCharacter(): Boolean =
      this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9' || this == '-' || this == '_'
}
