package com.pelnenix.bearing.client.eventguide.messaging.api

import android.content.Context
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import org.json.JSONObject

/**
 * The user's messaging setup: {"credentials": {"publish_key", "subscribe_key", "auth_key"},
 * "targeted_channel", "channels": array of channels}. The last one fetched is stored per event, so
 * readChannels() works offline.
 */
class MessagingSubscriptions() {
    var credentials: MessagingCredentials? = null
        private set
    var targetedChannel: String = ""
        private set
    val channels: MutableMap<String, MessagingChannel> = LinkedHashMap()

    /**
     * A freshly fetched reply is also stored under the selected event's key, replacing whatever
     * was stored before.
     */
    constructor(json: JSONObject) : this() {
        parse(json)
        prefs().edit().putString(storeKey(), json.toString()).apply()
    }

    private fun parse(json: JSONObject) {
        credentials = json.optJSONObject("credentials")?.let {
            MessagingCredentials(it.text("publish_key"), it.text("subscribe_key"), it.text("auth_key"))
        }
        targetedChannel = json.text("targeted_channel").orEmpty()
        channels.clear()
        json.optJSONArray("channels")?.let { array ->
            for (i in 0 until array.length()) {
                val channel = MessagingChannel(array.getJSONObject(i))
                // Channels without a name are skipped. A repeated name keeps the later channel but
                // the position of the first, as LinkedHashMap keeps insertion order on
                // reassignment.
                channel.name?.let { channels[it] = channel }
            }
        }
    }

    /** The channels stored for the selected event by the last successful fetch. */
    fun readChannels(): Map<String, MessagingChannel> {
        // Credentials and targetedChannel are replaced too. When nothing is stored for the event,
        // the current fields are returned as they are.
        prefs().getString(storeKey(), null)?.let { parse(JSONObject(it)) }
        return channels
    }

    override fun toString() = "MessagingSubscriptions(targetedChannel=$targetedChannel, channels=${channels.values})"

    private fun prefs() = ApplicationDelegate.getContext().getSharedPreferences("messaging", Context.MODE_PRIVATE)

    /**
     * One stored entry per event: "subscriptions_" followed by the selected event's oid.
     */
    private fun storeKey() = "subscriptions_" + Event.getSelectedEventOid()
}
