package com.pelnenix.bearing.client.eventguide.detail.liveqa

import org.json.JSONObject

/**
 * Live Q&A state of a session, as served in JSON:API form:
 * {"data":{"attributes":{"enabled":true},"links":{"questions":"<url to post questions to>"}}}.
 */
class SessionLiveQAState(json: JSONObject) {
    /**
     * Falls back to the root object when "data" is absent.
     */
    private val data = json.optJSONObject("data") ?: json

    /**
     * A missing "enabled" reads as false.
     */
    val isEnabled: Boolean = (data.optJSONObject("attributes") ?: data).optBoolean("enabled")

    /**
     * A missing or empty link gives null.
     */
    val questionsUrl: String? = data.optJSONObject("links")?.optString("questions")?.ifEmpty { null }
}
