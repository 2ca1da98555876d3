/*
 * An exception holding a short reason, whose message prefixes it with "e2e: ".
 */
package com.norverio.companion.core.e2e

class NoiseError(val reason: String) : Exception("e2e: $reason")
