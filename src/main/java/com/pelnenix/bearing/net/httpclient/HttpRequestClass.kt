package com.pelnenix.bearing.net.httpclient

import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import java.util.concurrent.ExecutionException

/** One backend call built by CompassHttpClient; it is sent when awaited or dispatched. */
class HttpRequest(val details: HttpRequestDetails) {
    private var priority = Request.Priority.NORMAL
    /**
     * While this is null, a dispatched request never retries. Call retryable before dispatch,
     * because dispatch reads this only once.
     */
    private var retryEventOid: String? = null

    fun url() = details.url()

    fun headers(): MutableMap<String, String>? = details.headers

    fun setHighPriority() {
        priority = Request.Priority.HIGH
    }

    /** A dispatched request that fails offline is sent again while [eventOid] stays selected. */
    fun retryable(eventOid: String?) {
        retryEventOid = eventOid
    }

    /**
     * Returns at once and always starts at attempt 0. The result reaches a new instance of the
     * callback class on the main thread.
     */
    fun dispatch(callback: Class<out HttpDispatch.Callback>?) = HttpDispatch.dispatch(this, retryEventOid, callback, 0)

    /** Blocks the calling thread (never the main one) until the answer is in. */
    fun waitForResponse(): HttpResult {
        // The future is both the listener and the error listener. get() returns the parsed result,
        // or throws with the Volley error as its cause.
        val future = RequestFuture.newFuture<HttpResult>()
        val request = VolleyRequest<HttpResult>(details, priority, TIMEOUT_MS,
            { JsonHttpResult(it.statusCode, parseJson(it.bodyBytes())) }, future, future)
        future.setRequest(request)
        NetworkQueue.getInstance().addToRequestQueue(request)
        return try {
            future.get()
        } catch (e: ExecutionException) {
            errorResult(e.cause)
        }
    }
}
