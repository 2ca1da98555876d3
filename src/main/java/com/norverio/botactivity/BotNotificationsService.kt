/*
 * Expo's notifications service with its presentation handed to BotPresentationDelegate, so every
 * notification it presents can be restyled as a bot message.
 */
package com.norverio.botactivity

import android.content.Context
import expo.modules.notifications.service.NotificationsService
import expo.modules.notifications.service.interfaces.PresentationDelegate

/** Expo's notifications service, presenting through [BotPresentationDelegate]. */
class BotNotificationsService : NotificationsService() {
  override fun getPresentationDelegate(context: Context): PresentationDelegate = BotPresentationDelegate(context)
}
