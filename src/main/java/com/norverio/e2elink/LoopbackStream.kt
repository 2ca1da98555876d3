/*
 * Declares the five stream operations LoopbackListener calls, so the relay depends only on this
 * interface.
 */
package com.norverio.e2elink

/**
 * One multiplexed stream as the [LoopbackListener] relays it: writes, a
 * finish, reads, and teardown. [E2EStreamPipe] adapts the core's stream to it.
 */
interface LoopbackStream {
    fun write(buffer: ByteArray, offset: Int, length: Int)

    fun finish()

    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    fun reset()

    fun close()
}
