package com.norverio.companion.core.e2e

/**
 * Session keys oriented for ONE side: `send` is what the oriented side transmits, `receive` what
 * it opens. The phone sends with the first cipher of the split and receives with the second;
 * the other side the reverse. Raw [kPc]/[kCp] are the split's first and second keys.
 */
public class SessionKeys public constructor(
    public val send: RecordCipher,
    public val receive: RecordCipher,
    public val handshakeHash: ByteArray,
    public val kPc: ByteArray,
    public val kCp: ByteArray,
) {
    public companion object {
        internal fun from(state: SymmetricState, phone: Boolean): SessionKeys {
            val (first, second) = state.split()
            // Both split ciphers must hold a key; a null one throws here.
            val firstKey = first.keyBytes!!
            val secondKey = second.keyBytes!!
            // Only send and receive swap by side. kPc and kCp stay in split order, so both sides
            // agree on them, and the handshake hash is copied.
            return if (phone) SessionKeys(RecordCipher(first), RecordCipher(second), state.h.copyOf(), firstKey, secondKey)
            else SessionKeys(RecordCipher(second), RecordCipher(first), state.h.copyOf(), firstKey, secondKey)
        }
    }
}
