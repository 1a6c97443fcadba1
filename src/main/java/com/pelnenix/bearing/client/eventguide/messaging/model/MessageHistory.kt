package com.pelnenix.bearing.client.eventguide.messaging.model

import com.pubnub.api.models.consumer.history.PNHistoryResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONTokener

/** A channel's history in PubNub's raw form: a JSON array of the messages array, start and end timetokens. */
class MessageHistory(val channel: String, val history: String) {
    val isValid: Boolean
        get() = messages() != null

    /** The chat messages, or null when [history] is not of that form. */
    fun messages(): List<Message>? = try {
        // Only element 0, the messages array, is read. Entries wrapped in "nameValuePairs" are
        // unwrapped. A non-object entry or a wrong shape makes the whole result null.
        val array = JSONArray(history).getJSONArray(0)
        (0 until array.length()).map { i ->
            array.getJSONObject(i).let { Message(channel, it.optJSONObject("nameValuePairs") ?: it) }
        }
    } catch (e: JSONException) {
        null
    }

    companion object {
        @JvmStatic
        fun pnHistoryToString(result: PNHistoryResult?): String? = result?.let {
            try {
                // Writes the shape messages() reads: [messages, start, end], with a missing
                // timetoken as 0. A null result gives null.
                JSONArray().put(JSONArray(it.messages.map { item -> JSONTokener(item.entry.toString()).nextValue() }))
                    .put(it.startTimetoken ?: 0L).put(it.endTimetoken ?: 0L).toString()
            } catch (e: JSONException) {
                null
            }
        }
    }
}
