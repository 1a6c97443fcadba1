package com.pelnenix.bearing.client.debug.fragment

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloader
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runInterruptible

/** Downloads the event of each request (the diagnostics' "fetch selected event"). */
class CollectEventDownloadRequest : FlowCollector<EventDownloadRequest> {
    override suspend fun emit(value: EventDownloadRequest) {
        // Runs the blocking download on the collector's dispatcher. Cancelling the collector
        // interrupts the thread.
        runInterruptible { EventDownloader.download(value) }
    }
}
