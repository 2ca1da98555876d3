package com.norverio.companion.core.e2e

/** Snapshot of the handshake hash, chaining key and cipher key after a named step. */
data class NoiseTraceStep(val step: String, val h: String, val ck: String, val k: String?)
