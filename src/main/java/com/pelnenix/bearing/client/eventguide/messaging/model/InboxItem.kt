/*
 * Wraps a Message for display in an inbox and looks up the attendees on the other side of it,
 * sorted by name. Items order newest first by send date.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model

import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.work
import org.json.JSONException

class InboxItem(val message: Message) : Comparable<InboxItem> {

    companion object {
        private val TAG = InboxItem::class.java.simpleName
    }

    /**
     * Set by the work block started in init. Stays null until that block has run.
     */
    var attendees: List<Attendee>? = null

    init {
        work("get attendee for inbox item") {
            attendees = SyncObject.findByCriteria(
                Attendee::class.java,
                "messaging_id",
                message.getOtherOids(User.getInstance().oid)
            ).sortedBy { it.name }
        }
    }

    override fun compareTo(other: InboxItem): Int {
        try {
            return when {
                message.sendDate > other.message.sendDate -> -1
                message.sendDate < other.message.sendDate -> 1
                else -> 0
            }
        } catch (e: JSONException) {
            CCLogger.error(TAG, "compareTo", "Comparison failed.", e)
        }

        // Reached only when reading a send date threw a JSONException. The pair then counts as
        // equal.
        return 0
    }
}
