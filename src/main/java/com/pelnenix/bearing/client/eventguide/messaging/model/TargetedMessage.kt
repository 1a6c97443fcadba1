/*
 * Wraps a JSON push from the targeted channel, resolving its type by name and giving typed
 * metadata for the type it knows.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model

import org.json.JSONException
import org.json.JSONObject

/** Server push on the user's targeted channel: {"type": "NEW_CHANNEL", "metadata": {"sender_oid", "receiver_oid"}}. */
class TargetedMessage(private val json: JSONObject) {
    enum class TargetedMessageType { NEW_CHANNEL }

    class NewChannelMetadata(json: JSONObject) {
        val senderOid: String = json.getString("sender_oid")
        val receiverOid: String = json.getString("receiver_oid")
    }

    /**
     * Matches "type" against the enum names ignoring case; a missing or unknown type gives null.
     */
    val messageType: TargetedMessageType? =
        TargetedMessageType.values().find { it.name.equals(json.optString("type"), ignoreCase = true) }

    val metadata: Any
        /**
         * Throws when "metadata" is absent; for other types the raw JSONObject is returned.
         */
        @Throws(JSONException::class) get() = json.getJSONObject("metadata").let {
            if (messageType == TargetedMessageType.NEW_CHANNEL) NewChannelMetadata(it) else it
        }

    override fun toString() = json.toString()
}
