package com.norverio.botactivity

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** An activity notification as JavaScript supplies it. */
class ActivityRecord : Record {
    @Field val botId: String = ""
    @Field val botName: String = ""

    /** The wire value of an [ActivityKind] (`needsYou` or `working`). */
    @Field val kind: String = ""
    @Field val headline: String = ""
    /**
     * JavaScript numbers arrive as doubles; show truncates this toward zero, so 12.9 is sent as
     * "12".
     */
    @Field val since: Double = 0.0
    @Field val link: String = ""
}
