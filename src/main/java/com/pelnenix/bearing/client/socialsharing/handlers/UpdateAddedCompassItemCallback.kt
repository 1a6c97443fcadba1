package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.update
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.work

// After the hub accepted a new compass item, the local item (found by the oid in the request body,
// which wraps the item under one key) takes the server's oid and dates.
class UpdateAddedCompassItemCallback : HttpDispatch.Callback() {
    override fun onComplete(details: HttpRequestDetails, result: JsonHttpResult, retried: Boolean) {
        // The database lookup and update run as background work, not on the thread that delivers
        // the response.
        work("UpdateAddedCompassItemCallback") {
            val body = details.body() ?: return@work
            // Only the first key is looked at. The request body is expected to hold exactly one
            // wrapped item, and an empty body stops here.
            val key = body.keys().asSequence().firstOrNull() ?: return@work
            // An empty oid is treated like a missing one.
            val oid = body.optJSONObject(key)?.optString("oid")?.ifEmpty { null } ?: return@work
            val json = result.json ?: return@work
            // If the item is no longer stored locally, the response is dropped.
            val item = SyncObject.findFirstByOid(CompassItem::class.java, oid) ?: return@work
            // The response wraps the saved item under the same key, or is the item itself.
            item.update(json.optJSONObject(key) ?: json)
        }
    }
}
