package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/** A guide row with a name, a day of week, two time texts and an optional location. */
abstract class DatedViewModel {
    var showLocation = true
    var location: String? = null
    var name: String? = null
    var dayOfWeek: String? = null
    var timeInfo1: String? = null
    var timeInfo2: String? = null

    /** Short date ("Mar 5") in the selected event's preferred time zone. */
    fun getDateFormat(): DateFormat = preferredZone(SimpleDateFormat("MMM d", Locale.getDefault()))

    /** Time of day ("9:30 AM") in the selected event's preferred time zone. */
    fun getTimeFormat(): DateFormat = preferredZone(SimpleDateFormat("h:mm a", Locale.getDefault()))

    private fun preferredZone(format: DateFormat) = format.apply {
        TimeZoneDisplay.getPreferredTimeZone(Event.getSelectedEvent())?.let { timeZone = it }
    }

    abstract fun navigateToDetailPage(view: View)
}
