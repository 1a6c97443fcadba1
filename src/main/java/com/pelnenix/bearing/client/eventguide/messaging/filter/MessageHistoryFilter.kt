package com.pelnenix.bearing.client.eventguide.messaging.filter

/** Which part of a channel's history to read. */
abstract class MessageHistoryFilter(val channel: String?) {
    /**
     * Reads the whole history. MessageHistoryFilterFactory maps any filter that is neither pending
     * nor last to this type.
     */
    class FullMessageHistoryFilter(channel: String?) : MessageHistoryFilter(channel)
}

/** The newest [count] messages. */
class LastMessageHistoryFilter(channel: String?, val count: Int) : MessageHistoryFilter(channel)

/** Messages after timetoken [start]; a negative start reads the newest messages. */
class PendingMessagesHistoryFilter(channel: String?, val start: Long) : MessageHistoryFilter(channel)
