/*
 * Five outcome values, whose ordinals follow the declaration order.
 */
package com.norverio.companion.core.e2e

enum class E2EAdoption { IGNORED, PINNED, UPDATED, UNCHANGED, KEY_MISMATCH }
