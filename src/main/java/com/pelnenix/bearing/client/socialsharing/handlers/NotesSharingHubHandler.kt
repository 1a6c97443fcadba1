/*
 * Sends create, update and delete requests for a CompassItem to the hub, each as a retryable
 * request tied to the selected event's oid. The URL comes from the item's urlType, and update and
 * delete append the item's oid to it. Add and update are skipped with a warning when the user is
 * not authenticated; delete is sent without that check and is dispatched with a null callback.
 */
package com.pelnenix.bearing.client.socialsharing.handlers

import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.urlType
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.util.CCLogger

class NotesSharingHubHandler {

    companion object {
        val TAG = NotesSharingHubHandler::class.java.simpleName

        @JvmStatic
        fun add(compassItem: CompassItem) {
            if (AuthenticationHelper.isAuthenticated()) {
                val sharesUrl = CompassUriBuilder(compassItem.urlType).toString()

                val request = CompassHttpClient.getInstance().post(
                    sharesUrl, compassItem.syncable, null)
                request.retryable(Event.getSelectedEventOid())
                request.dispatch(UpdateAddedCompassItemCallback::class.java)
            } else {
                CCLogger.warn(TAG, "add", "could not add compass item.  user is not logged in! compassItem=$compassItem")
            }
        }

        @JvmStatic
        fun update(compassItem: CompassItem?) {
            if (AuthenticationHelper.isAuthenticated()) {
                compassItem?.let {
                    val itemsUrl = CompassUriBuilder(it.urlType).apply {
                        appendEncodedPath(it.oid)
                    }.toString()

                    val request = CompassHttpClient.getInstance().put(itemsUrl, it.syncable, null)
                    request.retryable(Event.getSelectedEventOid())
                    // If the server answers ITEM_NOT_FOUND, this callback reads the oid from the
                    // first object in the request body and deletes the local CompassItem with that
                    // oid.
                    request.dispatch(CleanUpUpdatedCompassItemCallback::class.java)
                }
            } else {
                // A null item logs nothing, so an unauthenticated update with null is silent.
                compassItem?.let {
                    CCLogger.warn(TAG, "update", "could not update compass item.  user is not logged in! compassItem=$compassItem")
                }
            }
        }

        fun deleteItem(compassItem: CompassItem) {
            val itemsUrl = CompassUriBuilder(compassItem.urlType).apply {
                appendEncodedPath(compassItem.oid)
            }.toString()

            val request = CompassHttpClient.getInstance().delete(itemsUrl, null, null)
            request.retryable(Event.getSelectedEventOid())
            request.dispatch(null)
        }
    }
}
