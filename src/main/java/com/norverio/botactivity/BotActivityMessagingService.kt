package com.norverio.botactivity

import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService

/** Handles activity pushes itself and passes every other message to expo notifications. */
class BotActivityMessagingService : ExpoFirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    // Activity pushes are marked in their data; anything else goes to super.
    if (remoteMessage.data["omb_kind"] == "activity") {
      // Returning here skips super, so expo notifications never handles activity pushes.
      BotActivityNotifications.receive(this, remoteMessage.data)
      return
    }

    super.onMessageReceived(remoteMessage)
  }
}
