/*
 * An Expo record whose @Field properties are filled from a JavaScript object. Each defaults to an
 * empty string, which would fail PhoneSecretCrypto's minimum-length checks.
 */
package com.norverio.hpkeseal

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class SealContext : Record {
  @Field
  val deviceId: String = ""

  @Field
  val botId: String = ""

  @Field
  val threadId: String = ""

  @Field
  val messageId: String = ""

  @Field
  val target: String = ""

  @Field
  val requestKey: String = ""
}
