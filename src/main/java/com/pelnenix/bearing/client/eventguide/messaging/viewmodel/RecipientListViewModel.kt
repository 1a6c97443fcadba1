/*
 * Turns attendee ids into list items for the recipient screen. The matching Attendee records are
 * loaded once on the IO dispatcher, sorted by last name, and kept. Every call maps the kept
 * records through AttendeeListItem.Builder.
 */
package com.pelnenix.bearing.client.eventguide.messaging.viewmodel

import androidx.lifecycle.ViewModel
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecipientListViewModel : ViewModel() {
    //region Properties
    private var attendees: List<Attendee> = mutableListOf()
    //endregion

    //region Public Methods
    suspend fun loadAttendeeListItems(attendeeIds: List<String>): List<AttendeeListItem> {
        // Once the cache is filled, later calls reuse it whatever ids they pass. An empty result
        // leaves it empty, so the next call queries again.
        if (attendeeIds.isNotEmpty() && attendees.isEmpty()) {
            withContext(Dispatchers.IO) {
                attendees = SyncObject.findByCriteria(Attendee::class.java, "messaging_id", attendeeIds).sortedBy { it.lastName }
            }
        }

        return attendees.map { attendee ->
            AttendeeListItem.Builder().run {
                fromAttendee(attendee)

                // Attendees without a visible name are shown as a hidden profile
                if (attendee.fullNameWithSuffix().isEmpty()) {
                    firstName(ApplicationDelegate.getContext().getString(R.string.attendee_detail_hidden_profile_name))
                    avatarUrl("drawable://${R.drawable.avatar_hidden_profile}")
                }

                build()
            }
        }
    }
    //endregion
}
