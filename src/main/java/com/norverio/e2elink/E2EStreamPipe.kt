/*
 * Wraps an E2EStream as the LoopbackStream that LoopbackListener relays through. Each method
 * passes its arguments to the same-named stream call and returns its result unchanged, adding no
 * state.
 */
package com.norverio.e2elink

import com.norverio.companion.core.e2e.E2EStream

/**
 * Adapts the core's [E2EStream] to the engine's loopback pipe: a one-to-one
 * forward of every call.
 */
internal class E2EStreamPipe(private val stream: E2EStream) : LoopbackStream {
    override fun write(buffer: ByteArray, offset: Int, length: Int) =
        stream.write(buffer, offset, length)

    override fun finish() = stream.finish()

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        stream.read(buffer, offset, length)

    override fun reset() = stream.reset()

    override fun close() = stream.close()
}
