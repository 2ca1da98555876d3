package unnamed

import kotlinx.serialization.Serializable

/**
 * The chat preferences JavaScript reads back: roster density, quick replies and appearance skin
 * as stored, the Always On flag, and the phone apps switched on or off by app name.
 */
@Serializable
data class ChatPreferences(
  val rosterDensity: String?,
  val quickReplies: String?,
  val alwaysOn: Boolean?,
  val phoneApps: Map<String, Boolean>,
  val appearanceSkin: String?,
)
