/*
 * Builds HTTP requests that share one set of headers, and leaves building the concrete request to
 * subclasses through factory. Both createRequest overloads end in the four-argument one. That
 * overload fills a new header map with device, client, token and locale values, then passes the
 * map, method, URL, body and context to factory.
 */
package com.pelnenix.bearing.net.httpclient

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper
import com.pelnenix.bearing.client.model.User

import java.util.Locale

import org.json.JSONObject

abstract class CompassHttpRequestFactory {

    fun createRequest(method: Int, url: String, body: JSONObject?, context: JSONObject?): HttpRequest {
        // Install default headers.
        val headers: MutableMap<String, String> = HashMap()
        headers["User-Agent"] = WebServiceClientHelper.getInstance().userAgent()
        headers["Udid"] = WebServiceClientHelper.getInstance().deviceUdid.toString()
        headers["Accept"] = "application/json"
        headers["Cache-Control"] = "no-cache"

        // Add Compass specific headers.
        headers["PelneNix-Release"] = HttpHeaders.PELNENIX_RELEASE_VALUE
        val token = User.getInstance().accessToken
        if (!token.isNullOrEmpty()) {
            headers["Access-Token"] = token
        }

        // Request header for locale will be transformed to a language tag with dashes. i.e. en-US
        Locale.getDefault()?.let {
            // Locale's string form joins its parts with underscores, so en_US becomes en-US; the
            // replace acts on every underscore.
            headers["Accept-Language"] = "${it}".replace("_", "-")
        }

        // Accept gzip-encoded responses.
        headers["Accept-Encoding"] = "gzip"

        // The header map passed on is mutable, so factory can add or change headers.
        return factory(method, url, headers, body, context)
    }

    fun createRequest(details: HttpRequestDetails): HttpRequest {
        return createRequest(details.httpMethod(), details.url(), details.body(), details.context())
    }

    /**
     * Instantiate a new [HttpRequest] object.
     */
    protected abstract fun factory(
        method: Int,
        url: String,
        headers: MutableMap<String, String>,
        body: JSONObject?,
        context: JSONObject?
    ): HttpRequest
}
