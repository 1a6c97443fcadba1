package com.pelnenix.bearing.client.eventguide.guide.util

import java.util.Calendar
import java.util.TimeZone

object GuideHelper {
    /** The current moment as a Calendar in the given time zone. */
    @JvmStatic
    fun getToday(timeZone: TimeZone): Calendar = Calendar.getInstance(timeZone)
}
