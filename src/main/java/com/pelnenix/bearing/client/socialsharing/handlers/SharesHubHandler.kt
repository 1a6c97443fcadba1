/*
 * Posts a CompassItem to the v3 shares endpoint as a retryable request keyed by the selected
 * event's oid. It attaches a JSON context recording whether the item's share type is PHOTO, so
 * SharesHubHandlerCallback can report it later. It requires both a signed-in user and a selected
 * event.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.util.CCLogger
import org.json.JSONObject

private const val TAG = "SharesHubHandler"

fun add(item: CompassItem?, shareCallback: HttpClientResultCallback<Any>) {
    val eventOid = Event.getSelectedEventOid()
    if (AuthenticationHelper.isAuthenticated() && eventOid != null) {
        // Only the start is signalled on shareCallback. The request's result goes to
        // SocialPostCallback through SharesHubHandlerCallback, not back to this shareCallback.
        shareCallback.didStartRequest()
        val sharesUrl = CompassUriBuilder(UrlType.V3_SHARES_URL).toString()
        val context = JSONObject().apply {
            put("hadPhoto", CompassItem.ShareType.PHOTO.name == item?.shareType)
        }
        val request = CompassHttpClient.getInstance().post(sharesUrl, item?.syncable, context)
        request.retryable(eventOid)
        request.dispatch(SharesHubHandlerCallback::class.java)
    } else {
        // With a null item the caller gets no error callback and nothing is logged.
        item?.let {
            shareCallback.didFinishWithError(HubError().apply {
                statusCode = HubError.HubErrorCode.UNAUTHORIZED_REQUEST
            })
            CCLogger.warn(TAG, "add",
                "could not add compass item.  user is not logged in! compassItem = $item")
        }
    }
}
