package com.norverio.companion.core.e2e

/** A yamux protocol error; [reason] names the failed check. */
internal class YamuxError(val reason: String) : Exception("yamux: $reason")
