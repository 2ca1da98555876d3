/*
 * An Expo CodedException that uses its code as the message and has no cause.
 */
package com.norverio.hpkeseal

import expo.modules.kotlin.exception.CodedException

internal class SealCodedException(code: String) : CodedException(code, code, null)
