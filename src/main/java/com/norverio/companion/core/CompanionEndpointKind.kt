/*
 * Lists the kinds of companion endpoint with their serialized lowercase names.
 */
package com.norverio.companion.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CompanionEndpointKind {
  /**
   * A JSON value of "hosted" maps to HOSTED, and the other names work the same way.
   */
  @SerialName("hosted")
  HOSTED,

  @SerialName("tailnet")
  TAILNET,

  @SerialName("lan")
  LAN,

  @SerialName("bonjour")
  BONJOUR
}
