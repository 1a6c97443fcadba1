/*
 * Joins the notes into one plain-text body and wraps an ACTION_SEND intent for it in a chooser.
 */
package com.pelnenix.bearing.client.eventguide.mynotes

import android.content.Intent
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote
import com.pelnenix.bearing.client.model.Event

/** Builds the share (ACTION_SEND) chooser that exports notes as plain text. */
class NotesSharingHelper {
    fun getSharingIntent(event: Event?, notes: ArrayList<MyNote>): Intent {
        val context = ApplicationDelegate.getContext()
        // Each note becomes its name and message on separate lines, with null or empty parts
        // skipped, and notes are separated by a blank line: a note named Keynote with message
        // Bring laptop gives "Keynote", a line break, then "Bring laptop".
        val text = notes.joinToString("\n\n") { note ->
            listOfNotNull(note.name, note.compassItem.message).filter { it.isNotEmpty() }.joinToString("\n")
        }
        val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.notes_export_subject, event?.name ?: ""))
                .putExtra(Intent.EXTRA_TEXT, text)
        return Intent.createChooser(send, context.getString(R.string.card_notes_export_button))
    }
}
