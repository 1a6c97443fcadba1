package com.pelnenix.bearing.client.eventguide.messaging

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory
import com.pelnenix.bearing.client.model.User

/**
 * Unread messages per channel, announced with "com.pelnenix.unreadMessages". Clearing a channel stores
 * the time it was read, from which the next pending-history request starts.
 */
object PendingNotificationsCount {
    private val counts = HashMap<String, Int>()

    @JvmStatic
    @Synchronized
    fun getPendingNotificationsCount(channel: String): Int = counts[channel] ?: 0

    @JvmStatic
    @Synchronized
    fun getTotalPendingNotificationsCount(): Int = counts.values.sum()

    @JvmStatic
    @Synchronized
    fun setPendingNotificationsCount(channel: String, count: Int, context: Context) {
        counts[channel] = count
        if (count == 0) {
            // PubNub timetokens are 1/10,000 ms
            prefs().edit().putLong(channel, System.currentTimeMillis() * 10000).apply()
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.pelnenix.unreadMessages"))
    }

    @JvmStatic
    @Synchronized
    fun incrementCount(channel: String, context: Context) =
        setPendingNotificationsCount(channel, getPendingNotificationsCount(channel) + 1, context)

    /** Counts the messages of others in a history read since the channel was last read. */
    @JvmStatic
    fun handlePendingHistory(history: MessageHistory, context: Context) {
        val me = User.getInstance().oid
        val count = history.messages()?.count { it.senderOid != me } ?: return
        setPendingNotificationsCount(history.channel, count, context)
    }

    /** Timetoken at which [channel] was last read, or -1 if never. */
    @JvmStatic
    fun lastReadTimetoken(channel: String): Long = prefs().getLong(channel, -1)

    @JvmStatic
    @Synchronized
    fun clear() = counts.clear()

    private fun prefs() = ApplicationDelegate.getContext().getSharedPreferences("messaging_read", Context.MODE_PRIVATE)
}
