// Stand-in for expo-notifications' PresentationDelegate: what presents a notification on the device.
package expo.modules.notifications.service.interfaces

import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord

interface PresentationDelegate {
  fun presentNotification(notification: Notification, behavior: NotificationBehaviorRecord?)
}
