package com.norverio.e2elink

/**
 * Opens mux streams for the [LoopbackListener].
 */
fun interface LoopbackStreamOpener {
    /** A fresh stream. */
    fun open(): LoopbackStream
}
