package com.pelnenix.bearing.client.eventguide.model

import org.json.JSONObject

/** One comment of a shared item, from a JSON:API resource {"id":…,"attributes":{"body":…,"created_at":…}}. */
class ShareComment(json: JSONObject) {
    /**
     * Falls back to the object itself when it has no "attributes". Missing fields read as empty
     * strings.
     */
    private val attributes = json.optJSONObject("attributes") ?: json
    val oid: String = json.optString("id")
    val body: String = attributes.optString("body")
    val createdAt: String = attributes.optString("created_at")
}
