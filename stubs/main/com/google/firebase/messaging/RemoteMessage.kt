// Stand-in for Firebase Cloud Messaging's RemoteMessage: a received push message and its data payload.
package com.google.firebase.messaging

import android.os.Bundle

/** A push message as delivered in the messaging event's extras. */
class RemoteMessage(private val bundle: Bundle) {
  /** The sender's key/value payload: every string extra except the transport's own keys. */
  val data: Map<String, String>
    get() = bundle.keySet()
      .filterNot { it.startsWith("google.") || it.startsWith("gcm.") || it in RESERVED }
      .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
      .toMap()

  private companion object {
    val RESERVED = setOf("from", "message_type", "collapse_key")
  }
}
