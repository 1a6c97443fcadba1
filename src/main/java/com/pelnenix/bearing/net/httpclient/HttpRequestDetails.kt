package com.pelnenix.bearing.net.httpclient

import org.json.JSONObject

/** What a request sends, kept so that a dispatched request can be rebuilt and sent again. */
class HttpRequestDetails(
    private val method: Int,
    private val url: String,
    val headers: MutableMap<String, String>,
    private val body: JSONObject?,
    private val context: JSONObject?
) {
    /**
     * This is a Volley Request.Method value, passed unchanged to the Volley request.
     */
    fun httpMethod() = method
    fun url() = url
    fun body() = body
    /** Caller data that travels with the request to its dispatch callback. */
    fun context() = context
}
