/*
 * Sends a PATCH request that sets whether the user is shown on an attendee list, then copies the
 * server's answer onto the matching locally stored Attendee and notifies content observers.
 * Callers either build a request with an event oid and optional callback and call
 * toggleShowOnAttendeeList with their own scope, or use the companion helper, which always asks to
 * be visible. The callback hears onRequestStart before the coroutine is launched, then succeeded
 * or failed after the response is handled.
 */
package com.pelnenix.bearing.client.eventguide.attendees.presentation

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AttendeeVisibilityRequest(private val eventOid: String, private val callback: IAttendeeVisibilityCallback?) {

    interface IAttendeeVisibilityCallback {
        fun onRequestStart()
        fun onRequestSucceeded()
        fun onRequestFailed()
    }

    fun getAttendeeVisibilityUrl() : CompassUriBuilder {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_VISIBILITY)
    }

    fun toggleShowOnAttendeeList(show: Boolean, coroutineScope: CoroutineScope) {
        // With an empty eventOid this returns before any callback, so the caller hears neither a
        // start nor an outcome.
        if (eventOid.isEmpty()) {
            return
        }
        callback?.onRequestStart()
        coroutineScope.launch {
            // The network call and database write run on IO; a response that is not a
            // JsonHttpResult makes the block return null, which later counts as failure.
            val httpResult = withContext(Dispatchers.IO) {
                val jsonHttpResult = CompassHttpClient.getInstance().patch(
                         getAttendeeVisibilityUrl().toString(),
                         JSONObject().apply {
                             put("profile", JSONObject().apply {
                                 put("visible", show)
                             })
                         },null
                ).waitForResponse() as? JsonHttpResult
                            ?: return@withContext null
                 runInterruptible { }
                 // Mirror the server's visibility on the local attendee and notify observers
                 jsonHttpResult.json?.let { jsonObject ->
                     jsonObject.optJSONObject("profile")?.let { profile ->
                         profile.optString("ident").takeIf { it.isNotEmpty() }
                    ?.let { identity ->
                        SyncObject.findFirstByField(Attendee::class.java, "ident", identity)?.apply {
                                // The server's "visible" value wins and the requested value is
                                // only a fallback; without a profile, a non-empty ident or a
                                // matching Attendee nothing is saved, yet the request still
                                // succeeds.
                                setVisibleOnAttendeeList(profile.optBoolean("visible", show))
                                save()
                        val uri = AttendeeContentProvider.getUri(Attendee.TABLE_NAME)
                        ApplicationDelegate.getContext().contentResolver.notifyChange(uri, null)

                            }
                        }
                      }
                 }
                 jsonHttpResult
            }

                    callback?.apply {
                        // Success needs only a JsonHttpResult; its JSON content plays no part in
                        // this choice.
                        if (httpResult != null) {
                            onRequestSucceeded()
                        } else {
                            onRequestFailed()
                        }
                    }
                }
        }

    companion object {
        fun makeAttendeeVisibleInList(eventOid:String,callback: IAttendeeVisibilityCallback?){
             // The block receives the scope from work as this, which the request launches into.
             work("make attendee visible in list") {
                 AttendeeVisibilityRequest(eventOid, callback).toggleShowOnAttendeeList(true, this)
             }
        }
    }

}
