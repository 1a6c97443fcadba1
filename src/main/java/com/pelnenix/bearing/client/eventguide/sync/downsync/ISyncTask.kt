package com.pelnenix.bearing.client.eventguide.sync.downsync

import android.os.Messenger

/** One sync job; it reports its end with SyncTaskHelper.sendDoneMessage to the given messenger. */
interface ISyncTask {
    fun sync()
    /**
     * replyTo may be null; the done message is then not delivered to anyone.
     */
    fun sync(replyTo: Messenger?)
    fun interrupt()
}
