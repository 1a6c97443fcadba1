/*
 * Holds the schedule screen's selected day for one event and the time zone text shown above it.
 * Setting selectedDateValue, or replacing event while a value is set, runs updateSelectedDate.
 * That method turns the label into a Date with hour 12 and stores it in selectedDate.
 * timeZoneHeaderText then reads selectedDate to name the event's zone, using the daylight or
 * standard name that applies on that day.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.content.Context
import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.enabled
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncDateHelper
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.util.setHourOfDay
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

@Keep
open class TimeZoneViewModel(event: Event) : ViewModel() {

    /**
     * Replacing the event re-derives selectedDate, because the before-event and after-event dates
     * and the parse zone all depend on the event.
     */
    var event: Event = event
        set(value) {
            field = value
            selectedDateValue?.let { updateSelectedDate(it) }
        }

    open var selectedDate: Date? = null

    var selectedDateValue: String? = null
        set(selectedDateValue) {
            field = selectedDateValue
            // Setting null leaves the previous selectedDate in place.
            if (null != selectedDateValue) {
                updateSelectedDate(selectedDateValue)
            }
        }

    /**
     * Falls back to the device default zone when the event gives no preferred zone.
     */
    val preferredTimeZone: TimeZone
        get() = TimeZoneDisplay.getPreferredTimeZone(event) ?: TimeZone.getDefault()

    val isTimeZoneAdjustmentEnabled: Boolean
        get() = with(TimeZoneDisplay) { event.isTimeZoneDisplayEnabled }

    // The header should show if any of the following are true:
    // - The display type is not per item/session
    //      (though when displaying in the event time zone, the header will not
    //      be populated because the adjustment option is not enabled)
    // - Attendee time zone adjustment is enabled
    fun shouldDisplayHeader(): Boolean {
        return (event.featureEnabled(Event.Feature.ATTENDEE_ADJUSTABLE_TIMEZONE) ||
                !"time_zone_display".enabled)
    }

    /**
     * With the LOCAL display type a fixed label is shown; otherwise the text stays null until
     * selectedDate has been set.
     */
    open val timeZoneHeaderText: String? get() {
        val context = ApplicationDelegate.getContext()
        val timeZoneDisplayType = TimeZoneDisplay.getTimeZoneDisplayType(event.oid)
        return if (TimeZoneDisplay.DisplayType.LOCAL == timeZoneDisplayType) {
            context.getString(R.string.schedule_time_zone_local_label_title)
        } else {
            getEventTimeZoneHeaderText(context, selectedDate)
        }
    }

    fun getEventTimeZoneHeaderText(context: Context, date: Date?): String? {
        val timeZone = event.timeZone()
        val timeZoneName = if (date != null) {
            // The long name follows daylight saving on the given date; for example, a summer date
            // in America/New_York gives "Eastern Daylight Time" and a winter date gives "Eastern
            // Standard Time".
            timeZone.getDisplayName(timeZone.inDaylightTime(date), TimeZone.LONG)
        } else {
            null
        }
        return timeZoneName?.let { context.getString(R.string.schedule_time_zone_label_title, timeZoneName) }
    }

    private fun updateSelectedDate(selectedDateValue: String) {
        val context: Context = ApplicationDelegate.getContext()
        // The special labels are matched against localized resource strings. The before label maps
        // to the day before the event starts and the after label to the day after it ends, both
        // with the hour set to 12.
        val date: Date? = if (selectedDateValue == context.getString(R.string.schedule_schedule_before_event)) {
            event.startCalendar.apply {
                add(Calendar.DAY_OF_MONTH, -1)
                setHourOfDay(12)
            }.run { time }
        } else if (selectedDateValue == context.getString(R.string.schedule_schedule_after_event)) {
            val eventEndCalendar = event.endCalendar
            eventEndCalendar.add(Calendar.DATE, 1)
            eventEndCalendar.setHourOfDay(12)
            eventEndCalendar.time
        } else {
            // The string is parsed in the preferred zone and then set to noon in the same zone;
            // an unparsable string leaves selectedDate null.
            SyncDateHelper.parseDateOnlyString(selectedDateValue, preferredTimeZone)?.let {
                // The calendar is built in the preferred zone, so hour 12 refers to that zone's
                // day.
                Calendar.getInstance(preferredTimeZone).apply {
                    time = it
                    setHourOfDay(12)
                }.time
            }
        }
        this.selectedDate = date
    }
}
