package com.pelnenix.bearing.client.eventguide.sync.downsync

import com.pelnenix.bearing.client.eventguide.sync.SyncService

/** Attendees arrive with the table sync; this tells whether their rows are still on the way. */
object AttendeeSync {
    /**
     * False when no run is going or this run has no attendees table. True only while that table is
     * unfinished.
     */
    @JvmStatic
    fun hasRemainingAttendeesToSync(): Boolean =
        SyncService.isRunning() && SyncService.databaseSync.tables["attendees"]?.isDone() == false
}
