/*
 * Binds the attendee picker's search cursor to rows. Each row is read into an Attendee, wrapped in
 * a list item view model and given the picker view model as its click handler. Whoever loads the
 * cursor replaces it through swapCursor, and a null or closed cursor shows as an empty list.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.adapter

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.databinding.AttendeesListItemBinding

/** The picker's search results, one attendees_list_item per cursor row; a tap goes to the view model. */
class AttendeesSearchRecyclerAdapter(private var cursor: Cursor?, private val viewModel: AttendeePickerViewModel?) :
    RecyclerView.Adapter<AttendeesSearchRecyclerAdapter.ViewHolder>() {

    var searchTerm = ""

    class ViewHolder(val binding: AttendeesListItemBinding) : RecyclerView.ViewHolder(binding.root)

    /** The loader owns the cursors, so the old one is not closed here. */
    fun swapCursor(newCursor: Cursor?) {
        /**
         * Passing the same cursor again skips a needless full refresh.
         */
        if (newCursor === cursor) return
        cursor = newCursor
        notifyDataSetChanged()
    }

    /**
     * A cursor closed by its owner reports zero rows instead of failing on read.
     */
    override fun getItemCount(): Int = cursor?.takeUnless { it.isClosed }?.count ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(AttendeesListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // If the cursor cannot move to the position, the holder is left as it was.
        val cursor = cursor?.takeIf { it.moveToPosition(position) } ?: return
        val attendee = Attendee(ContentValues().apply { DatabaseUtils.cursorRowToContentValues(cursor, this) })
        holder.binding.setViewModel(AttendeeListItemViewModel(attendee))
        holder.binding.setClickHandler(viewModel)
        // Applies the new bindings now, so a recycled row does not briefly show the previous
        // attendee.
        holder.binding.executePendingBindings()
    }
}
