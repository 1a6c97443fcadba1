package com.pelnenix.bearing.client.eventdirectory.event.download

import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.StorageManager

/** Removes the local data of a downloaded event: its database, and its selection. */
class EventRemovalTask(private val eventOid: String) {
    fun removeEvent() {
        if (Event.getSelectedEventOid() == eventOid) Event.setSelectedEvent(null)
        StorageManager.getInstance().deleteEventDatabase(eventOid)
    }
}
