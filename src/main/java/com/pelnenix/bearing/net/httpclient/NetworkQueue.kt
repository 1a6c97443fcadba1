package com.pelnenix.bearing.net.httpclient

import com.android.volley.DefaultRetryPolicy
import com.android.volley.ExecutorDelivery
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.NoCache
import com.android.volley.toolbox.StringRequest
import java.util.concurrent.Executor

/**
 * This is the timeout for one attempt. Volley's retries are set to zero and the backoff to 1, so a
 * request gives up after a single 30 s wait.
 */
internal const val TIMEOUT_MS = 30_000

/**
 * The app-wide Volley queue over OkHttpStack. Answers are delivered on the network threads, so a
 * caller blocking off the main thread never waits on the main looper.
 */
class NetworkQueue private constructor() {
    /**
     * With NoCache every request goes to the network. Four threads run requests in parallel, and
     * the executor runs each delivery on the thread that finished the request.
     */
    private val queue = RequestQueue(NoCache(), BasicNetwork(OkHttpStack()), 4, ExecutorDelivery(Executor { it.run() }))
        .apply { start() }

    fun addToRequestQueue(request: Request<*>) {
        queue.add(request)
    }

    /** Plain GET whose UTF-8 body is handed over as text. */
    class CCStringRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        StringRequest(Request.Method.GET, url, listener, errorListener) {
        init {
            // With zero retries, one timeout ends the request instead of Volley sending it again.
            setRetryPolicy(DefaultRetryPolicy(TIMEOUT_MS, 0, 1f))
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> =
            Response.success(String(response.bodyBytes(), Charsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response))
    }

    companion object {
        /**
         * Built on first use. lazy is synchronized by default, so the process has exactly one
         * queue.
         */
        private val shared by lazy { NetworkQueue() }

        @JvmStatic
        fun getInstance() = shared
    }
}
