package com.pelnenix.bearing.client.eventguide.messaging.model

/** History request a client sends to MessagingService (code 101); filterType as in MessageHistoryFilterFactory. */
class FilterMessage(val channel: String, val filterType: Int)
