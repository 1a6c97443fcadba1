package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem
import com.pelnenix.bearing.client.util.loadAvatarImage
import com.pelnenix.bearing.databinding.AttendeesListItemBinding

/** Shows an AttendeeListItem in an attendees_list_item row (its views set directly, no view model). */
class AttendeeListItemViewHolder private constructor(private val binding: AttendeesListItemBinding) :
    RecyclerView.ViewHolder(binding.root) {

    /**
     * isActivated is applied to the whole row on every bind, so a recycled row never keeps the
     * activated state of its previous item.
     */
    fun bind(item: AttendeeListItem, isActivated: Boolean) {
        show(binding.ccMyContactContactName, item.name)
        show(binding.ccMyContactTitle, item.title)
        show(binding.ccMyContactOrganization, item.organization)
        loadAvatarImage(binding.listItemAsyncImageLayout, item.avatarUrl, item.initials)
        itemView.isActivated = isActivated
    }

    /**
     * A null or empty text hides the view with GONE, so it takes no space. A text of only spaces
     * is still shown.
     */
    private fun show(view: TextView, text: String?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        @JvmStatic
        fun create(parent: ViewGroup): AttendeeListItemViewHolder {
            val binding = AttendeesListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            // Runs the (empty) pending bindings now, so a later rebind does not clear the texts set in bind().
            binding.executePendingBindings()
            return AttendeeListItemViewHolder(binding)
        }
    }
}
