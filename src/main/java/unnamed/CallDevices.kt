package unnamed

import android.media.AudioDeviceInfo

/**
 * External call devices in the order a call is routed to them. The built-in speaker and earpiece
 * are not listed: they are the fallback when none of these is available.
 */
internal val CALL_COMMUNICATION_CANDIDATES: List<Int> = listOf(
	AudioDeviceInfo.TYPE_BLE_HEADSET,
	AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
	AudioDeviceInfo.TYPE_WIRED_HEADSET,
	AudioDeviceInfo.TYPE_USB_HEADSET,
	AudioDeviceInfo.TYPE_HEARING_AID,
)

/**
 * Output device types that carry call audio away from the built-in speaker. While one of them is
 * connected the legacy route keeps the speakerphone off.
 */
internal val CALL_NON_SPEAKER_COMMUNICATION_TYPES: Set<Int> = setOf(
	AudioDeviceInfo.TYPE_WIRED_HEADSET,
	AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
	AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
	AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
	AudioDeviceInfo.TYPE_USB_HEADSET,
	AudioDeviceInfo.TYPE_BLE_HEADSET,
	AudioDeviceInfo.TYPE_HEARING_AID,
)
