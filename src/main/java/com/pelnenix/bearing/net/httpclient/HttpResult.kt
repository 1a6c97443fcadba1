package com.pelnenix.bearing.net.httpclient

import com.pelnenix.bearing.client.global.service.HubError
import org.json.JSONObject

/** Outcome of a request: JSON on success (a top-level array arrives as {"array": [...]}), a HubError otherwise. */
sealed class HttpResult(val statusCode: Int)

/**
 * json is null when the body was neither a JSON object nor an array, or did not parse.
 */
class JsonHttpResult(statusCode: Int, val json: JSONObject?) : HttpResult(statusCode)

/**
 * statusCode is 0 when no HTTP response arrived, as with offline failures.
 */
class ErrorHttpResult(statusCode: Int, val error: HubError) : HttpResult(statusCode) {
    override fun toString() = "ErrorHttpResult(statusCode=$statusCode, error=$error)"
}
