/*
 * Shows one of the user's notes as a dated card row and opens that note's detail page when tapped.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View

import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.util.date.DateUtility

class NoteViewModel(val note: MyNote) : DatedViewModel() {

    /**
     * Fills the DatedViewModel display fields from the note's item at construction; only dayOfWeek
     * is formatted in the selected event's preferred time zone.
     */
    init {
        showLocation = false
        name = note.compassItem.message
        dayOfWeek = DateUtility.formatDayOfWeekForDate(
            note.compassItem.updatedAt,
            TimeZoneDisplay.getPreferredTimeZone(Event.getSelectedEvent())
        )
        timeInfo1 = getDateFormat().format(note.compassItem.updatedAt).toUpperCase()
        timeInfo2 = DateUtility.formatDate(note.compassItem.updatedAt, getTimeFormat())
    }

    override fun navigateToDetailPage(view: View) {
        // Get the nx url for the note
        val uri = SocialSharingHandler.getNxUrlForNote(note.compassItem.oid)

        // Navigation happens only when a url is found; a null or empty url makes the tap do
        // nothing, and the item itself is passed along under compass_item_tag.
        if (uri != null && uri.isNotEmpty()) {
            val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(
                view.context,
                uri
            )
            intent.putExtra("compass_item_tag", note.compassItem)
            view.context.startActivity(intent)
        }
    }
}
