/*
 * Holds one sealed credential: the version, routing fields and key id, plus the encapsulated key
 * and ciphertext as unpadded base64url. toMap returns the same eight values keyed by property
 * name.
 */
package com.norverio.hpkeseal

data class PhoneSecretEnvelope(
  val version: Int,
  val threadId: String,
  val keyId: String,
  val deviceId: String,
  val target: String,
  val requestKey: String,
  val encapsulatedKey: String,
  val ciphertext: String
) {
  fun toMap(): Map<String, Any> =
    mapOf(
      "version" to version,
      "threadId" to threadId,
      "keyId" to keyId,
      "deviceId" to deviceId,
      "target" to target,
      "requestKey" to requestKey,
      "encapsulatedKey" to encapsulatedKey,
      "ciphertext" to ciphertext,
    )
}
