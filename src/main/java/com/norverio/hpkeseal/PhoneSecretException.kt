/*
 * Carries a PhoneSecretFailure, and the exception message is that constant's name.
 */
package com.norverio.hpkeseal

class PhoneSecretException(val failure: PhoneSecretFailure) : Exception(failure.name)
