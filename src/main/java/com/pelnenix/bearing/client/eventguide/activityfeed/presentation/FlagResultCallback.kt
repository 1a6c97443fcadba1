/*
 * Handles a flag response in two phases that share the item field. The background phase finds the
 * feed item by the "oid" in the request context and saves the returned flag on it. The
 * post-execute phase then broadcasts that item.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation

import com.pelnenix.bearing.client.model.FeedItem
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult

import org.json.JSONObject

/**
 * Stores the flag returned by the server on the matching feed item and broadcasts the item.
 */
internal class FlagResultCallback : AsyncDispatchCallback() {

    /**
     * Holds whatever the background lookup returned, possibly null, for use in
     * onPostExecuteComplete.
     */
    private var item: FeedItem? = null

    override fun onBackgroundComplete(details: HttpRequestDetails, result: JsonHttpResult) {
        val json = result.json

        var item = details.context()?.optString("oid").run {
            FeedItem.findFirstByOid(this)
        }
        this.item = item

        // getJSONObject throws if the response has no "flag" object, while a null response body
        // clears the flag.
        item?.flag = json?.getJSONObject("flag")

        item?.save()
    }

    override fun onPostExecuteComplete(details: HttpRequestDetails, result: JsonHttpResult) {
        // Items whose object is null are found and saved but not broadcast.
        item?.takeIf { it.`object` != null }
            ?.let(::broadcastFeedItemForFlagResult)
    }

    override fun onBackgroundError(details: HttpRequestDetails, errorResult: ErrorHttpResult) {
        // errors are ignored
    }
}
