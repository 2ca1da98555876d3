package com.norverio.e2elink

import expo.modules.kotlin.exception.CodedException

/**
 * Coded failure raised at the Expo module boundary, carrying a [code] and a
 * [word] as its message.
 */
internal class LinkCodedException(
    code: String,
    word: String,
) : CodedException(code, word, null)
