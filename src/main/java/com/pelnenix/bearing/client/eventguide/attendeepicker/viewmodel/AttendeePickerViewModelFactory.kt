/*
 * Builds the picker's view model with the fixed attendees, which the default factory cannot pass;
 * it ignores modelClass.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.client.model.Attendee

class AttendeePickerViewModelFactory(private val immutableAttendees: Array<Attendee>) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AttendeePickerViewModel(immutableAttendees) as T
}
