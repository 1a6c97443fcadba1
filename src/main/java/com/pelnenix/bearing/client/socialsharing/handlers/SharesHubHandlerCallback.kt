/*
 * Turns the outcome of a shares post into a SocialPostCallback call. It rebuilds the hadPhoto flag
 * from the request context, which is false when there is no context.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult

/**
 * Converts old v3 API callback to new http callback.
 */
class SharesHubHandlerCallback : HttpDispatch.Callback() {
    override fun onComplete(details: HttpRequestDetails, result: JsonHttpResult, retried: Boolean) {
        // Nothing is reported when retried is true, in onComplete and onError alike.
        if (!retried) {
            // getBoolean throws JSONException if a context lacks hadPhoto; contexts built by
            // SharesHubHandler's add always set it.
            val hasPhoto = details.context()?.getBoolean("hadPhoto") ?: false
            SocialPostCallback(hasPhoto)
                .didFinishRequest(result.statusCode, HttpHeaders(), result)
        }
    }

    override fun onError(details: HttpRequestDetails, result: ErrorHttpResult, retried: Boolean) {
        if (!retried) {
            val hasPhoto = details.context()?.getBoolean("hadPhoto") ?: false
            SocialPostCallback(hasPhoto)
                .didFinishWithError(result.error)
        }
    }
}
