package com.norverio.hpkeseal

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The Expo module that seals a phone credential for the computer holding the private half of
 * `publicKey`. A refused seal reaches JavaScript with the failure's name as its code.
 */
class HpkeSealModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("HpkeSeal")

    AsyncFunction("encrypt") { value: String, publicKey: String, context: SealContext ->
      val request =
        PhoneSecretRequestContext(
          context.deviceId,
          context.botId,
          context.threadId,
          context.messageId,
          context.target,
          context.requestKey,
        )
      try {
        PhoneSecretCrypto.encrypt(value, publicKey, request).toMap()
      } catch (e: PhoneSecretException) {
        throw SealCodedException(e.failure.name)
      }
    }
  }
}
