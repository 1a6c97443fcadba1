/*
 * Shows a fixed list of attendee items in a RecyclerView, using AttendeeListItemViewHolder both to
 * create each row view and to bind it. The list passed to the constructor is held as given, and
 * its size is the row count.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui.AttendeeListItemViewHolder

class RecipientListRecyclerAdapter(private val attendeeItems: List<AttendeeListItem>) : RecyclerView.Adapter<AttendeeListItemViewHolder>() {
    //region Overrides
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttendeeListItemViewHolder {
        return AttendeeListItemViewHolder.create(parent)
    }

    override fun onBindViewHolder(holder: AttendeeListItemViewHolder, position: Int) {
        // Every row is bound with false as the second argument.
        holder.bind(attendeeItems[position], false)
    }

    override fun getItemCount(): Int {
        return attendeeItems.size
    }
    //endregion
}
