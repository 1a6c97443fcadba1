/*
 * Maps between a channel with an integer filter type and the history filter objects:
 * filterFromType builds the filter for a type, and typeForFilter gives the type back.
 */
package com.pelnenix.bearing.client.eventguide.messaging.filter

import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel

/** History filter types: 1 pending (unread) messages, 2 last message, 3 full history (up to 100). */
object MessageHistoryFilterFactory {
    const val PENDING = 1
    const val LAST = 2
    const val FULL = 3

    @JvmStatic
    fun filterFromType(channel: MessagingChannel?, type: Int): MessageHistoryFilter? {
        // A null channel, or a channel without a name, gives no filter, and so does any type other
        // than the three constants.
        val name = channel?.name ?: return null
        return when (type) {
            // Pending reads start at the channel's last read timetoken as kept by
            // PendingNotificationsCount.
            PENDING -> PendingMessagesHistoryFilter(name, PendingNotificationsCount.lastReadTimetoken(name))
            LAST -> LastMessageHistoryFilter(name, 1)
            FULL -> MessageHistoryFilter.FullMessageHistoryFilter(name)
            else -> null
        }
    }

    /**
     * Inverse of filterFromType; any filter that is neither pending nor last, the full filter
     * included, reports FULL.
     */
    @JvmStatic
    fun typeForFilter(filter: MessageHistoryFilter): Int = when (filter) {
        is PendingMessagesHistoryFilter -> PENDING
        is LastMessageHistoryFilter -> LAST
        else -> FULL
    }
}
