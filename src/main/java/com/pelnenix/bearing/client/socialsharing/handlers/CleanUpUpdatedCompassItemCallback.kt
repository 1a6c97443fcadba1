package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.util.coroutines.work
import org.json.JSONObject

// if we encounter an item not found error when trying
// to update the compass item there's one possible reason the user local changes
// to it are out of sync: the server issued it a new oid.  Delete the local item
class CleanUpUpdatedCompassItemCallback : HttpDispatch.Callback() {
    /**
     * Runs off the calling thread inside work; only an ITEM_NOT_FOUND status with a non-null
     * request body leads to deletion.
     */
    override fun onError(details: HttpRequestDetails, errorResult: ErrorHttpResult, retried: Boolean) {
        work("CleanUpUpdatedCompassItemCallback") {
            var updatedCompassItemJSON: JSONObject? = null
            if (HubError.HubErrorCode.ITEM_NOT_FOUND == errorResult.error?.statusCode &&
                    (details.body().apply { updatedCompassItemJSON = this }) != null) {
                // The body is expected to wrap the item under a single top-level key; first()
                // throws if the object has no keys.
                val firstKey = updatedCompassItemJSON!!.keys().asSequence().first()
                val jsonObject = updatedCompassItemJSON!!.getJSONObject(firstKey)
                // optString yields an empty string when "oid" is absent, so lookup still runs with
                // that value.
                val oid = jsonObject?.optString("oid")

                val compassItem = oid?.let { SyncObject.findFirstByOid(CompassItem::class.java, it) }
                compassItem?.delete()
            }
        }
    }
}
