/*
 * Data binding helpers for one attendee row: the shown name comes from fullNameWithSuffix, and a
 * blank optional text is hidden.
 */
package com.pelnenix.bearing.client.eventguide.attendees.viewmodel

import android.view.View
import com.pelnenix.bearing.client.model.Attendee

/** One row of an attendee list (attendees_list_item). */
class AttendeeListItemViewModel(@JvmField val attendee: Attendee) {
    fun getAttendeeName(): String = attendee.fullNameWithSuffix()

    fun getTextViewVisibility(text: String?): Int = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}
