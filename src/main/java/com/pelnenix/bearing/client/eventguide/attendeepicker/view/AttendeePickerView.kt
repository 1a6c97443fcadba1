package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.os.IBinder
import android.view.View
import com.pelnenix.bearing.client.model.Attendee

/** The picker screen as its view model drives it: chips and the search field. */
interface AttendeePickerView {
    /**
     * Used to hide the soft keyboard after a pick.
     */
    val windowToken: IBinder?

    fun addAttendeeToView(attendee: Attendee, isRemovable: Boolean)

    /**
     * The chip view passed to removeAttendee.
     */
    fun removeAttendeeFromView(attendeeView: View)

    fun clearSearchView()

    fun reloadList()

    fun disableSearchView()
}
