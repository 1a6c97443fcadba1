/*
 * Runs request outcomes inside work blocks. On success, the background hook runs first and the
 * main-thread hook runs only after it returns. On error, only the background error hook runs.
 * Subclasses override the hooks they need; the rest do nothing.
 */
package com.pelnenix.bearing.net.httpclient

import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import kotlinx.coroutines.withContext

/** Dispatch callback with a background step, followed on success by a post-execute step on the main thread. */
abstract class AsyncDispatchCallback : HttpDispatch.Callback() {
    open fun onBackgroundComplete(details: HttpRequestDetails, result: JsonHttpResult) {}
    open fun onPostExecuteComplete(details: HttpRequestDetails, result: JsonHttpResult) {}
    open fun onBackgroundError(details: HttpRequestDetails, errorResult: ErrorHttpResult) {}

    override fun onComplete(details: HttpRequestDetails, result: JsonHttpResult, retried: Boolean) {
        work("AsyncDispatchCallback") {
            onBackgroundComplete(details, result)
            // withContext suspends until onPostExecuteComplete has finished on the main
            // dispatcher.
            withContext(Dispatchers.Main) { onPostExecuteComplete(details, result) }
        }
    }

    override fun onError(details: HttpRequestDetails, result: ErrorHttpResult, retried: Boolean) {
        work("AsyncDispatchCallback") { onBackgroundError(details, result) }
    }
}
