/*
 * Mutable holder for a history reply; each field stays null or zero until the sender sets it.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel

/** MessagingService's history reply (code 105). */
class HistoryMessage {
    var history: MessageHistory? = null
    var messageChannel: MessagingChannel? = null
    var totalChannels = 0
    var filterType = 0
}
