package com.norverio.hpkeseal

import expo.modules.kotlin.exception.CodedException

/**
 * The same string serves as both code and message, with no cause attached.
 */
private class SealCodedException(code: String) : CodedException(code, code, null)
