package com.pelnenix.bearing.client.eventguide.messaging.model

import org.json.JSONException
import org.json.JSONObject

/**
 * A chat message, published as its own JSON: "text", "sender_oid", "sender_name", "receiver_oids"
 * (array) and "send_date" (epoch milliseconds); [channel] is its PubNub channel.
 */
class Message(val channel: String, json: JSONObject) : JSONObject(json.toString()) {
    /**
     * Empty string when "sender_oid" is missing.
     */
    val senderOid: String
        get() = optString("sender_oid")

    val sendDate: Long
        /**
         * Throws JSONException when "send_date" is missing or not a number.
         */
        @Throws(JSONException::class) get() = getLong("send_date")

    /** Sender and receivers other than [userOid]. */
    fun getOtherOids(userOid: String): List<String> {
        val receivers = optJSONArray("receiver_oids")
        val oids = listOf(senderOid) + (0 until (receivers?.length() ?: 0)).map { receivers!!.optString(it) }
        // Drops empty oids and the user's own. The sender stays first, and duplicates keep their
        // first position.
        return oids.filter { it.isNotEmpty() && it != userOid }.distinct()
    }
}
