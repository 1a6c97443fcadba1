package com.pelnenix.bearing.net.httpclient

import com.pelnenix.bearing.client.global.service.HubError.HubErrorCode
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Sends requests in the background and hands each result, on the main thread, to a new instance
 * of the given callback class. A retryable request that failed offline is sent again (rebuilt with
 * fresh headers) a few times, 30 s apart, while its event stays selected; callbacks then get
 * retried = true.
 */
object HttpDispatch {
    /**
     * After an offline failure the request waits this long before being rebuilt. With MAX_RETRIES
     * at 3, a request is sent at most four times, with about 90 s of waiting in between.
     */
    private const val RETRY_DELAY_MS = 30_000L
    private const val MAX_RETRIES = 3

    open class Callback {
        open fun onComplete(details: HttpRequestDetails, result: JsonHttpResult, retried: Boolean) {}
        open fun onError(details: HttpRequestDetails, result: ErrorHttpResult, retried: Boolean) {}
    }

    /**
     * attempt is 0 for the first send, so callbacks see retried = true only on resends. A null
     * callback still sends the request, and it may still retry.
     */
    internal fun dispatch(request: HttpRequest, eventOid: String?, callback: Class<out Callback>?, attempt: Int) {
        work("HttpDispatch ${request.url()}") {
            val result = request.waitForResponse()
            val details = request.details
            withContext(Dispatchers.Main) {
                // Every result gets a new callback instance, built through the no-argument
                // constructor. A callback class without one throws here.
                callback?.getDeclaredConstructor()?.newInstance()?.let {
                    when (result) {
                        is JsonHttpResult -> it.onComplete(details, result, attempt > 0)
                        is ErrorHttpResult -> it.onError(details, result, attempt > 0)
                    }
                }
            }
            // Only DEVICE_OFFLINE failures retry. The callback above has already been told of this
            // failure, so it hears of every attempt.
            if (result is ErrorHttpResult && result.error.statusCode == HubErrorCode.DEVICE_OFFLINE &&
                eventOid != null && attempt < MAX_RETRIES) {
                delay(RETRY_DELAY_MS)
                // The wait can outlive the event's selection. Once another event, or none, is
                // selected, the retries stop.
                if (eventOid == Event.getSelectedEventOid()) {
                    // The resend runs as its own work, launched after this one.
                    dispatch(CompassHttpClient.getInstance().createRequest(details), eventOid, callback, attempt + 1)
                }
            }
        }
    }
}
