/*
 * Fetches one event's details from the server and turns the reply into a download request. The
 * event id is appended to the details URL and a GET is issued through the shared HTTP client. The
 * response is exposed as a flow, and each JSON value is mapped by parsing its "event" object into
 * an Event. That event's id, package encryption key and database URL, plus the raw event JSON, go
 * into an EventDownloadRequest.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.asFlow

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object EventDetails {

    @ExperimentalCoroutinesApi
    suspend fun fetchDownloadRequest(eventOid: String): Flow<EventDownloadRequest> {
        // An empty id would leave the URL without an event segment, so this fails fast with
        // IllegalArgumentException.
        require(eventOid.isNotEmpty()) {
            "eventOid must be non-empty"
        }

        val urlBuilder = CompassUriBuilder(CompassUriBuilder.UrlType.EVENT_DETAILS_V2)
            .also {
                it.appendEncodedPath(eventOid)
            }

        val url = urlBuilder.toString()
        val request = CompassHttpClient.getInstance().get(url, null, null)
        return request
            .asFlow()
            .map { value ->
                val eventJSON = value.getJSONObject("event")
                val event = Event.fromJSON(eventJSON)
                with (EventDownloadRequest.Builder(event.oid)) {
                    packageEncryptionKey(event.packageEncryptionKey)
                    databaseUrl(event.databaseUrl)
                    taskType(4)
                    eventJSON(eventJSON)
                    build()
                }
            }
    }
}
