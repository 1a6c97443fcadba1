package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.database.Cursor
import android.net.Uri
import android.view.View
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.util.date.DateUtility
import com.pelnenix.util.getStringOrNull
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A schedule row read from an activity-tracks or my-schedule cursor. Times are stored as
 * event-local "yyyy-MM-dd HH:mm:ss[.SSS]" text; showDate = false leaves out the day.
 */
class ScheduleViewModel(
    cursor: Cursor,
    showDate: Boolean = true,
    locationDisplayMode: LocationDisplayMode = LocationDisplayMode.ALWAYS
) : DatedViewModel() {

    enum class LocationDisplayMode { ALWAYS, SHOW_IF_NO_MAP, NONE }

    val startTime: String? = cursor.getStringOrNull("start_datetime")
    val endTime: String? = cursor.getStringOrNull("end_datetime")
    val session: Session?

    init {
        val sessionOid = cursor.getStringOrNull("activity_oid") ?: cursor.getStringOrNull("oid")
        session = sessionOid?.let { SyncObject.findFirstByField(Session::class.java, "oid", it) }
        name = cursor.getStringOrNull("name")
        location = cursor.getStringOrNull("location_name")
        showLocation = !location.isNullOrEmpty() && when (locationDisplayMode) {
            LocationDisplayMode.ALWAYS -> true
            LocationDisplayMode.SHOW_IF_NO_MAP -> session?.locationOid.isNullOrEmpty()
            LocationDisplayMode.NONE -> false
        }
        val start = parse(startTime)
        if (start != null && showDate) {
            dayOfWeek = DateUtility.formatDayOfWeekForDate(start, TimeZoneDisplay.getPreferredTimeZone(Event.getSelectedEvent()))
        }
        timeInfo1 = start?.let { getTimeFormat().format(it) }
        timeInfo2 = parse(endTime)?.let { getTimeFormat().format(it) }
    }

    private fun parse(value: String?): Date? {
        if (value == null) return null
        val format = SimpleDateFormat(if (value.length > 19) "yyyy-MM-dd HH:mm:ss.SSS" else "yyyy-MM-dd HH:mm:ss", Locale.US)
        Event.getSelectedEventTimeZone()?.let { format.timeZone = it }
        return try {
            format.parse(value)
        } catch (e: java.text.ParseException) {
            null
        }
    }

    override fun navigateToDetailPage(view: View) {
        val oid = session?.oid ?: return
        val uri = Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", "activities")
                .appendQueryParameter("oid", oid).toString()
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, uri))
    }
}
