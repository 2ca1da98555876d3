/*
 * The reasons PhoneSecretCrypto reports: a bad context, key or credential, or a sealing error.
 */
package com.norverio.hpkeseal

enum class PhoneSecretFailure {
  INVALID_REQUEST,
  INVALID_PUBLIC_KEY,
  INVALID_CREDENTIAL,
  ENCRYPTION_FAILED,
}
