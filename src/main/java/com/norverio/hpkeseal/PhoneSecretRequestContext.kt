/*
 * Request fields that PhoneSecretCrypto validates and binds into the authenticated data; four of
 * them are also copied into the envelope.
 */
package com.norverio.hpkeseal

data class PhoneSecretRequestContext(
  val deviceId: String,
  val botId: String,
  val threadId: String,
  val messageId: String,
  val target: String,
  val requestKey: String
)
