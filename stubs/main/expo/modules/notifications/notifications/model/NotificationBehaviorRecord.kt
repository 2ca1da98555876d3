// Stand-in for expo-notifications' NotificationBehaviorRecord: how JavaScript's handler asks a notification to be shown.
package expo.modules.notifications.notifications.model

/** Whether a notification presented while the app is open shows as an alert. */
class NotificationBehaviorRecord(val shouldShowAlert: Boolean = true)
