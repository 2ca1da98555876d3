package com.norverio.companion.core.e2e

/**
 * Every callback runs synchronously inside the Mux call that triggers it. send() may fire from
 * write(), consumed(), receive() and the others.
 */
internal interface MuxEvents {
    /** Send one frame to the peer (the session encrypts it as one record). */
    fun send(frame: Yamux.Frame)

    /** Bytes for this stream, in order. NOT flow-controlled here: the consumer reports what
     * it actually processed via [Mux.consumed] and only then is the peer re-credited. */
    fun data(streamId: Long, data: ByteArray)

    /** The remote half-closed (FIN) this stream. Later DATA from the peer is a stream
     * protocol error; our own half stays usable until finish(). */
    fun ended(streamId: Long)

    /** The stream is gone (RST from either side, or closeAll()). */
    fun reset(streamId: Long)

    /** More send window arrived for this stream; a sender stalled on write()==0 may go on. */
    fun writable(streamId: Long)

    /** The peer opened a new stream; it must be accepted before we can write to it. */
    fun opened(streamId: Long) {}

    /** The peer acknowledged a stream we opened. */
    fun accepted(streamId: Long) {}

    /** A PING answer arrived (keepalive result). */
    fun pong(value: Long) {}

    /** The peer is going away (GO_AWAY received and honoured: new opens are refused). */
    fun goAway(code: Long) {}
}
