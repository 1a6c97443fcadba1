package com.pelnenix.bearing.client.eventdirectory.event.download

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.StorageManager
import java.io.File

/** Removes the local data of a downloaded event: its database, its files (FileManager's events/<oid>), and its selection. */
class EventRemovalTask(private val eventOid: String) {
    fun removeEvent() {
        // Deselected before its data is removed, so the selection does not point at a deleted
        // event.
        if (Event.getSelectedEventOid() == eventOid) Event.setSelectedEvent(null)
        StorageManager.getInstance().deleteEventDatabase(eventOid)
        File(ApplicationDelegate.getContext().filesDir, "events/$eventOid").deleteRecursively()
    }
}
