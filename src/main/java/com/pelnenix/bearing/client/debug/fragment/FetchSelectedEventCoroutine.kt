/*
 * Fetches details for the currently selected event and passes each emitted download request to a
 * CollectEventDownloadRequest collector.
 */
package com.pelnenix.bearing.client.debug.fragment

import com.pelnenix.bearing.client.eventguide.sync.downsync.EventDetails
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.util.CCLogger
import kotlinx.coroutines.flow.catch

class FetchSelectedEventCoroutine {
    suspend fun fetchSelectedEvent() {
        val eventOid = Event.getSelectedEventOid()
        // Upstream errors are logged instead of thrown, and a Throwable that is not an Exception
        // is logged with a null cause.
        EventDetails.fetchDownloadRequest(eventOid)
            .catch { e ->
                CCLogger.error("DiagnosticFragment", "onListItemClick", "Error feching event details", e as? Exception)
            }
            .collect(CollectEventDownloadRequest())
    }
}
