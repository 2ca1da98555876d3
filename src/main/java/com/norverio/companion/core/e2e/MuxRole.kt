package com.norverio.companion.core.e2e

/** Which end of the Yamux session this is. The phone (initiator) opens all streams. */
enum class MuxRole { PHONE, COMPUTER }
