package com.pelnenix.bearing.client.eventguide.sync

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloader
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync
import com.pelnenix.bearing.client.notifications.NotificationSync
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview

/**
 * Runs the selected event's sync tasks one after another (event, tables, notifications); each
 * task's done message starts the next one, a big-sync message re-downloads the event database.
 */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
object SyncService {
    private val interrupt = AtomicBoolean()
    internal val databaseSync = DatabaseSync()
    private val tasks: List<ISyncTask> = listOf(EventSync(interrupt), databaseSync, NotificationSync(interrupt))
    private var next = -1
    private val replyTo by lazy { Messenger(Handler(Looper.getMainLooper()) { onMessage(it); true }) }

    @JvmStatic
    @Synchronized
    fun start() {
        if (next >= 0) return
        interrupt.set(false)
        next = 0
        runNext()
    }

    @JvmStatic
    fun isRunning() = next >= 0

    @JvmStatic
    @Synchronized
    fun stop() {
        tasks.forEach { it.interrupt() }
        next = -1
    }

    private fun onMessage(message: Message) {
        if (message.what == SyncTaskHelper.MSG_BIG_SYNC) {
            val request = message.data.getParcelable<EventDownloadRequest>(SyncTaskHelper.KEY_DOWNLOAD_REQUEST) ?: return
            work("bigSync", Dispatchers.IO) {
                try {
                    EventDownloader.download(request)
                } catch (e: Exception) {
                    CCLogger.error("SyncService", "bigSync", "download failed", e)
                }
            }
        } else if (message.what == SyncTaskHelper.MSG_DONE) {
            runNext()
        }
    }

    @Synchronized
    private fun runNext() {
        if (next !in tasks.indices) {
            next = -1
            return
        }
        val task = tasks[next++]
        work("sync", Dispatchers.IO) {
            try {
                task.sync(replyTo)
            } catch (e: InterruptedException) {
                stop()
            }
        }
    }
}
