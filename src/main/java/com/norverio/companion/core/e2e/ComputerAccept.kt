/*
 * Bundles an id, first payload, message2 bytes, session keys and optional trace.
 */
package com.norverio.companion.core.e2e

class ComputerAccept<Id>(val id: Id, val payload1: Noise.Payload1, val message2: ByteArray, val keys: SessionKeys, val trace: List<NoiseTraceStep>?)
