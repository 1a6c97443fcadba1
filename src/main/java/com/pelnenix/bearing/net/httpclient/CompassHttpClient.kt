/*
 * One shared client, created lazily on the first getInstance, builds a request for each HTTP
 * method by passing the method, URL, body and context to createRequest. factory wraps those values
 * and the headers in an HttpRequest. getLargeFileAsync reuses get for the request details, adds
 * the caller's headers, and queues a low-priority Volley request whose result or error is posted
 * to the main thread.
 */
package com.pelnenix.bearing.net.httpclient

import android.os.Handler
import android.os.Looper
import com.android.volley.Request.Method
import com.android.volley.Request.Priority
import com.android.volley.Response
import org.json.JSONObject

/** The app's backend client: every request carries the default headers of CompassHttpRequestFactory. */
class CompassHttpClient private constructor() : CompassHttpRequestFactory() {

    override fun factory(method: Int, url: String, headers: MutableMap<String, String>, body: JSONObject?, context: JSONObject?) =
        HttpRequest(HttpRequestDetails(method, url, headers, body, context))

    fun get(url: String, body: JSONObject?, context: JSONObject?) = createRequest(Method.GET, url, body, context)

    fun post(url: String, body: JSONObject?, context: JSONObject?) = createRequest(Method.POST, url, body, context)

    fun put(url: String, body: JSONObject?, context: JSONObject?) = createRequest(Method.PUT, url, body, context)

    fun patch(url: String, body: JSONObject?, context: JSONObject?) = createRequest(Method.PATCH, url, body, context)

    fun delete(url: String, body: JSONObject?, context: JSONObject?) = createRequest(Method.DELETE, url, body, context)

    /** GETs [url] as raw bytes in the background; [callback] hears the outcome on the main thread. */
    fun getLargeFileAsync(url: String, headers: Map<String, String>, callback: HttpClientResultCallback<ByteArray>) {
        val main = Handler(Looper.getMainLooper())
        // Caller headers are put into the request's header map, replacing any entry with the same
        // name.
        val details = get(url, null, null).details.apply { this.headers.putAll(headers) }
        callback.didStartRequest()
        // The timeout is four times TIMEOUT_MS. The parse step keeps the status code, headers and
        // body bytes together as a Triple for the listener.
        val request = VolleyRequest(details, Priority.LOW, 4 * TIMEOUT_MS,
            { Triple(it.statusCode, headersOf(it), it.bodyBytes()) },
            Response.Listener { r -> main.post { callback.didFinishRequest(r.first, r.second, r.third) } },
            Response.ErrorListener { e -> main.post { callback.didFinishWithError(errorResult(e).error) } })
        NetworkQueue.getInstance().addToRequestQueue(request)
    }

    companion object {
        private val shared by lazy { CompassHttpClient() }

        @JvmStatic
        fun getInstance() = shared
    }
}
