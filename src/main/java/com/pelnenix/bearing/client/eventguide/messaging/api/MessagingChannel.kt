package com.pelnenix.bearing.client.eventguide.messaging.api

import org.json.JSONObject

class MessagingUser(val oid: String, val blocking: Boolean)

/**
 * One chat channel: {"name", "event_oid", "users": array of {"oid", "blocking"}}; a user with "blocking" true
 * has blocked the channel.
 */
class MessagingChannel(val name: String?, val eventOid: String?, users: List<MessagingUser>?) {
    val users: List<MessagingUser> = users.orEmpty()

    /**
     * Entries that are not objects and users without an "oid" are dropped. A missing "users" array
     * gives an empty list.
     */
    constructor(json: JSONObject) : this(json.text("name"), json.text("event_oid"), json.optJSONArray("users")?.let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            .mapNotNull { user -> user.text("oid")?.let { MessagingUser(it, user.optBoolean("blocking")) } }
    })

    /**
     * True only when this oid is listed with "blocking" set; an unlisted oid counts as not
     * blocking.
     */
    fun isBlockedBy(oid: String): Boolean = users.any { it.oid == oid && it.blocking }

    override fun toString() = "MessagingChannel(name=$name, eventOid=$eventOid, users=${users.map { it.oid }})"
}

/** The string at [key], or null when it is missing, null or empty. */
internal fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
