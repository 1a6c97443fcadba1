/*
 * Turns HttpRequestDetails into a single Volley send and the raw answer into results:
 * VolleyRequest carries the method, URL, headers, JSON body and priority, bodyBytes unpacks gzip,
 * parseJson reads the text as a JSONObject, and errorResult maps a failure to an ErrorHttpResult
 * whose HubError code decides what callers do next, such as HttpDispatch retrying DEVICE_OFFLINE.
 */
package com.pelnenix.bearing.net.httpclient

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.global.service.HubError.HubErrorCode
import java.io.IOException
import java.util.concurrent.TimeoutException
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Volley request sending [details] with a JSON body; [parse] turns the raw answer into T. */
internal class VolleyRequest<T>(
    private val details: HttpRequestDetails,
    private val prio: Request.Priority,
    timeoutMs: Int,
    private val parse: (NetworkResponse) -> T,
    private val listener: Response.Listener<T>,
    errorListener: Response.ErrorListener
) : Request<T>(details.httpMethod(), details.url(), errorListener) {
    init {
        // Zero retries, so each failure is reported at once, after at most timeoutMs.
        setRetryPolicy(DefaultRetryPolicy(timeoutMs, 0, 1f))
        setShouldCache(false)
    }

    override fun getHeaders(): MutableMap<String, String> = details.headers
    // POST, PUT and PATCH need a body even when the caller sends none.
    override fun getBody(): ByteArray = details.body()?.toString()?.toByteArray() ?: ByteArray(0)
    override fun getBodyContentType() = "application/json; charset=utf-8"
    override fun getPriority() = prio
    /**
     * A null cache entry keeps the parsed answer out of any cache.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<T> = Response.success(parse(response), null)
    override fun deliverResponse(response: T) = listener.onResponse(response)
}

/** The body, gunzipped when the server used gzip (the request asks for it, so OkHttp leaves it packed). */
internal fun NetworkResponse.bodyBytes(): ByteArray {
    val bytes = data ?: ByteArray(0)
    // An empty body skips GZIPInputStream, which would fail reading a missing gzip header; a null
    // Content-Encoding compares as not gzip.
    return if (bytes.isNotEmpty() && headers?.get("Content-Encoding").equals("gzip", true))
        GZIPInputStream(bytes.inputStream()).use { it.readBytes() } else bytes
}

internal fun parseJson(bytes: ByteArray): JSONObject? {
    val text = String(bytes, Charsets.UTF_8).trim()
    return try {
        when {
            // A top-level array is wrapped, e.g. [1,2] gives {"array":[1,2]}; text that is
            // neither, or is malformed, gives null.
            text.startsWith("[") -> JSONObject().put("array", JSONArray(text))
            text.startsWith("{") -> JSONObject(text)
            else -> null
        }
    } catch (e: JSONException) {
        null
    }
}

internal fun headersOf(response: NetworkResponse) = HttpHeaders().apply {
    // groupBy keeps repeated headers together under one name, in arrival order.
    response.allHeaders?.groupBy({ it.name }, { it.value })?.let { putAll(it) }
}

internal fun errorResult(e: Throwable?): ErrorHttpResult {
    val response = (e as? VolleyError)?.networkResponse
    val status = response?.statusCode ?: 0
    val code = when {
        // Connection and timeout errors are checked first, since they carry no response and status
        // stays 0; any other status, e.g. 500, becomes SERVER_ERROR.
        e is NoConnectionError || e is TimeoutError -> HubErrorCode.DEVICE_OFFLINE
        status == 401 || status == 403 -> HubErrorCode.UNAUTHORIZED_REQUEST
        status == 404 -> HubErrorCode.ITEM_NOT_FOUND
        else -> HubErrorCode.SERVER_ERROR
    }
    val exception = if (e is TimeoutError) TimeoutException("request timed out").apply { initCause(e) } else e as? Exception
    // optString gives "" for a missing field, so ifEmpty falls back to the exception's message;
    // e.g. {"message":"Expired"} yields "Expired".
    val message = response?.let { parseJson(it.bodyBytes())?.optString("message") }?.ifEmpty { null } ?: e?.message
    return ErrorHttpResult(status, HubError(code, exception, message))
}

/** This exception as the cause of a new one carrying [message]. */
fun IOException.wrap(message: String): Exception = IOException(message, this)
