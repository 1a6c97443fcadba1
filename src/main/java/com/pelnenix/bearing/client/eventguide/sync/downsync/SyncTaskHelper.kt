/*
 * Builds the messages a sync task sends back to its runner over a Messenger: either a done message
 * or a big-sync message carrying a download request. Both carry the sending task's class name
 * under KEY_TASK.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync

import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.util.CCLogger

/**
 * Messages a sync task sends to its caller: what = MSG_DONE, or MSG_BIG_SYNC with the download request.
 */
object SyncTaskHelper {
    const val MSG_DONE = 1
    const val MSG_BIG_SYNC = 2
    const val KEY_TASK = "task"
    const val KEY_DOWNLOAD_REQUEST = "downloadRequest"

    @JvmStatic
    fun sendDoneMessage(task: ISyncTask, replyTo: Messenger?) = send(replyTo, MSG_DONE, task, null)

    @JvmStatic
    fun sendBigSyncMessage(request: EventDownloadRequest, task: ISyncTask, replyTo: Messenger?) =
        send(replyTo, MSG_BIG_SYNC, task, request)

    private fun send(replyTo: Messenger?, what: Int, task: ISyncTask, request: EventDownloadRequest?) {
        val message = Message.obtain(null, what)
        message.data = Bundle().apply {
            putString(KEY_TASK, task.javaClass.name)
            // For a done message the request is null, so the bundle holds a null entry under
            // KEY_DOWNLOAD_REQUEST.
            putParcelable(KEY_DOWNLOAD_REQUEST, request)
        }
        try {
            // With a null messenger nothing is sent. A RemoteException is logged and not rethrown,
            // so the calling task carries on as if the reply had arrived.
            replyTo?.send(message)
        } catch (e: RemoteException) {
            CCLogger.error("SyncTaskHelper", "send", "could not reply", e)
        }
    }
}
