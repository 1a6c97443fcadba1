/*
 * Wraps an Android Uri.Builder to make backend URLs. The UrlType constructors start from
 * HostProviderManager's base URL and append the type's path, with {event} replaced by the
 * URL-encoded event oid. The string constructor edits an existing URL, and the no-arg one starts
 * empty. The append methods return the builder itself for chaining, and build or toString give the
 * result.
 */
package com.pelnenix.bearing.client.global.service

import android.net.Uri
import com.pelnenix.bearing.client.model.Event

/**
 * Builds a backend URL (base URL from HostProviderManager + the path of a UrlType, where {event}
 * stands for the given or the selected event oid), or edits any given URL.
 */
class CompassUriBuilder() {
    private var builder = Uri.Builder()

    constructor(urlType: UrlType?) : this() {
        // Uses the selected event's oid, which may be null; start handles that case.
        start(urlType, Event.getSelectedEventOid())
    }

    constructor(urlType: UrlType, eventOid: String) : this() {
        start(urlType, eventOid)
    }

    constructor(url: String) : this() {
        // Keeps the given URL's scheme, host, path and query, and later appends add to them.
        builder = Uri.parse(url).buildUpon()
    }

    private fun start(urlType: UrlType?, eventOid: String?) {
        builder = Uri.parse(HostProviderManager.baseUrl()).buildUpon()
        // A null event oid puts an empty string in place of {event}, and a null urlType leaves
        // just the base URL. appendEncodedPath keeps the slashes of the path as separators instead
        // of encoding them.
        urlType?.let { builder.appendEncodedPath(it.path.replace("{event}", Uri.encode(eventOid.orEmpty()))) }
    }

    fun appendPath(segment: String?) = apply { segment?.let { builder.appendPath(it) } }

    fun appendEncodedPath(path: String?) = apply { path?.let { builder.appendEncodedPath(it) } }

    /**
     * Uri.Builder adds a second parameter for a repeated key instead of replacing the first one.
     */
    fun appendQueryParameter(key: String, value: String?) = apply { builder.appendQueryParameter(key, value) }

    /** Replaces the whole path; with the no-arg constructor this sets e.g. "nx://activities". */
    fun encodedPath(path: String?) = apply { builder.encodedPath(path) }

    fun build(): Uri = builder.build()

    /**
     * Builds a new Uri on each call, so appends made after one call show up in the next string.
     */
    override fun toString() = builder.build().toString()

    /** Backend paths, relative to the base URL. */
    enum class UrlType(val path: String) {
        // Paths are relative, with no leading slash. start only replaces {event}, so types without
        // it, such as V3_EVENT_FETCH_URL, ignore the event oid.
        V3_CHECK_EVENT_ACCESS("api/client/v3/events/{event}/access"),
        V3_EVENT_FETCH_URL("api/client/v3/events"),
        EVENT_DETAILS_V2("api/client/v2/event_details"),
        V3_NOTES_URL("api/client/v3/events/{event}/notes"),
        V3_SHARES_URL("api/client/v3/events/{event}/shares"),
        V3_SCHEDULE_ITEMS_URL("api/client/v3/events/{event}/schedule_items"),
        V3_ATTENDEE_VISIBILITY("api/client/v3/events/{event}/attendee_visibility"),
        V3_LIVE_QA_STATE("api/client/v3/events/{event}/live_qa"),
        V3_MESSAGING_CHANNELS("api/client/v3/events/{event}/messaging/channels"),
        V3_MESSAGING_SUBSCRIPTIONS("api/client/v3/events/{event}/messaging/subscriptions"),
        V3_MESSAGING_BLOCK("api/client/v3/events/{event}/messaging/block"),
        V3_MESSAGING_CARBON_COPY("api/client/v3/events/{event}/messaging/carbon_copy"),
        LOGIN_PAGE("login/{event}"),
        V3_DOWN_SYNC_URL("api/client/v3/events/{event}/down_sync"),
        V3_NOTIFICATIONS_URL("api/client/v3/notifications"),
        V3_PUSH_REGISTRATION_URL("api/client/v3/push_registrations"),
        EVENT_DIRECTORY_V2("api/client/v2/event_directory")
    }
}
