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
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.notifications.NotificationSync
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job

/**
 * Runs the selected event's sync tasks one after another (event, tables, notifications); each
 * task's done message starts the next one, a big-sync message re-downloads the event database
 * and the next task waits for it.
 */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
object SyncService {
    /**
     * Replaced on every run, so readers such as AttendeeSync see the current run's table progress.
     */
    internal var databaseSync = DatabaseSync()
        private set
    private var tasks: List<ISyncTask> = emptyList()
    private var eventOid: String? = null
    /**
     * Index of the next task to start; -1 means no run is going.
     */
    private var next = -1
    private var replyTo: Messenger? = null
    private var download: Job? = null

    /** A run for another event is interrupted and the selected one synced; a run for the same event goes on. */
    @JvmStatic
    @Synchronized
    fun start() {
        // The selected event is already syncing, so the run keeps going instead of restarting.
        if (next >= 0 && eventOid == Event.getSelectedEventOid()) return
        stop()
        // Each run has its own tasks, interrupt flag and messenger, so an interrupted run's late
        // messages do not drive the next one.
        val interrupt = AtomicBoolean()
        databaseSync = DatabaseSync()
        val run = listOf(EventSync(interrupt), databaseSync, NotificationSync(interrupt))
        tasks = run
        eventOid = Event.getSelectedEventOid()
        replyTo = Messenger(Handler(Looper.getMainLooper()) { if (run === tasks) onMessage(it); true })
        next = 0
        runNext()
    }

    @JvmStatic
    fun isRunning() = next >= 0

    @JvmStatic
    @Synchronized
    fun stop() {
        tasks.forEach { it.interrupt() }
        // A late done message then reaches runNext, finds no task and ends there.
        next = -1
    }

    private fun onMessage(message: Message) {
        if (message.what == SyncTaskHelper.MSG_BIG_SYNC) {
            // A big-sync message without a request is dropped.
            val request = message.data.getParcelable<EventDownloadRequest>(SyncTaskHelper.KEY_DOWNLOAD_REQUEST) ?: return
            // A failed download is only logged, and the next task still runs once the job ends.
            download = work("bigSync", Dispatchers.IO) {
                try {
                    EventDownloader.download(request)
                } catch (e: Exception) {
                    CCLogger.error("SyncService", "bigSync", "download failed", e)
                }
            }
        } else if (message.what == SyncTaskHelper.MSG_DONE) {
            // After a big-sync message the next task waits for the new database.
            val run = tasks
            // Taken and cleared, so one download holds back only the task after it.
            val pending = download.also { download = null }
            // After the join, runNext is skipped if another run started while waiting.
            if (pending == null) runNext() else work("sync") { pending.join(); synchronized(this@SyncService) { if (run === tasks) runNext() } }
        }
    }

    @Synchronized
    private fun runNext() {
        // Past the last task, or after stop() set -1, the run ends and isRunning() turns false.
        if (next !in tasks.indices) {
            next = -1
            return
        }
        // next moves on before the task starts, so that task's done message starts the one after
        // it.
        val task = tasks[next++]
        val replyTo = replyTo
        work("sync", Dispatchers.IO) {
            try {
                task.sync(replyTo)
            } catch (e: InterruptedException) {
                // Only stop() sets the flag, so the run has already ended.
            }
        }
    }
}
