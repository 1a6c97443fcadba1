package com.pelnenix.bearing.client.eventguide.sync.downsync

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Messenger

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.debug.util.SyncLogger
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ObjectJSONSerializer
import com.pelnenix.bearing.client.model.PersonDeserializer
import com.pelnenix.bearing.client.model.SessionDeserializer
import com.pelnenix.bearing.client.model.StreamingJsonDeserializer
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.Theme
import com.pelnenix.bearing.client.model.sync.SyncRowCount
import com.pelnenix.bearing.client.model.sync.batchDeleteLocalItems
import com.pelnenix.bearing.client.util.db.DBTransaction
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.asFlow
import com.pelnenix.exception.DatabaseException
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers

import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flattenMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

import org.json.JSONArray
import org.json.JSONObject

/**
 * A sync task that is responsible for downloading most of the tables in the Bearing database.
 */
@ExperimentalCoroutinesApi
@FlowPreview
class DatabaseSync internal constructor() : ISyncTask, CoroutineScope {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling this scope, so later
     * syncs can still launch on it. Work runs on the Default dispatcher unless a launch names
     * another one.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default + CoroutineName("DatabaseSync")
    private var helper : DownSyncHelper? = null
    private var totalSyncRowCount = 0
    var currentDownSyncBasisDate: Date? = null
        private set
    private var syncStartTime: Long = 0
    private var mllTables: MutableList<String>? = null
    internal var replyTo: Messenger? = null

    // Table requests run on parallel threads while the flow of row counts still adds tables.
    val tables: MutableMap<String, TableSyncStatus> = ConcurrentHashMap()
    private var job: Job? = null
    /** The event selected when the run started; its rows go to this event's database whichever event is selected later. */
    private val eventOid = Event.getSelectedEventOid()

    internal fun logSyncFailure(syncError: Exception) {
        SyncLogger.logError(
            TAG,
            "logSyncFailure",
            "----- Sync failed! ${syncError::class.java.name}: ${syncError.message}" +
                    " -----", syncError
        )
        // Completion is reported before the cancellation check, so a cancelled sync still counts
        // as a failure and still sends its done message.
        finishedExecuting(1)

        if (syncError is CancellationException) {
            return
        }

        CCLogger.error(TAG, "logSyncFailure", "sync failed", syncError)

    }

    override fun sync() {
        sync(null)
    }

    override fun sync(replyTo: Messenger?) {
        CCLogger.verbose(TAG, "sync", "----- Sync Fetch Start -----")

        // Save this response messenger so we can notify when done.
        this.replyTo = replyTo
        // If a sync job is already active, this returns without starting a second one. The reply
        // messenger has already been replaced, so the running sync reports to the newest caller.
        job?.let { return }
        // Statuses of an earlier sync are dropped, so a table that failed then does not fail this one.
        this.tables.clear()
        this.totalSyncRowCount = 0
        this.syncStartTime = System.currentTimeMillis()
        val syncLogger = SyncLogger.getSyncLogger()
        syncLogger?.logStartTime(this.syncStartTime)
        syncWithStreamingAPI()
    }

    override fun interrupt() {
        // Clearing the job allows a later sync() call to start again.
        job?.cancel("interrupted DatabaseSync")
        job = null
    }


    fun syncWithStreamingAPI() {
        this.helper = DownSyncHelper()
        try {
            this.helper?.resetDownSyncRowCounts()
        } catch (e: SyncException){
            logSyncFailure(e)
            return
        }
        val databaseDownloadUrl = helper?.databaseDownloadUrl
        this.currentDownSyncBasisDate = helper?.getLastResponseDate()

        // A non-empty download URL selects the big-sync path, which fetches a download request.
        // Otherwise the changed tables are fetched one by one.
        if (!databaseDownloadUrl.isNullOrEmpty()) {
            // Kept like the table requests' job, so a second sync() starts nothing and interrupt()
            // cancels it.
            job = launch(Dispatchers.IO) {
                // onCompletion sits before catch, so it sees the error and only one of the two
                // finishes runs.
                EventDetails.fetchDownloadRequest(eventOid).onCompletion { cause: Throwable?->
                    if(cause == null) {
                        // Done type 2 records a big sync in analytics instead of the duration and
                        // row-count metrics.
                        finishedExecuting(2)
                    }
                }.catch { e: Throwable ->
                    CCLogger.error(
                        TAG, "syncWithStreamingAPI",
                        "Error fetching event details for big sync",
                        e as? Exception
                    )
                    finishedExecuting(1)
                }.collect { eventDetailsResponse ->
                    SyncTaskHelper.sendBigSyncMessage(
                        eventDetailsResponse,
                        this@DatabaseSync,
                        replyTo
                    )
                }
            }
        } else {
            // This total is only used for analytics when the sync finishes. A total of zero ends
            // the sync at once as a success.
            this.totalSyncRowCount = helper?.totalSyncRowCount() ?: 0

            if (this.totalSyncRowCount == 0) {
                CCLogger.verbose(TAG, "sync", "No rows to sync.")
                finishedExecuting(0)
                return
            } else {
                val rowCounts = helper?.syncRowCounts

                // Keeping the job lets interrupt() and finishedExecuting() cancel every table
                // request still running.
                job = launch {
                    getChangesFlows(rowCounts)
                        .filterNotNull()
                        .flattenMerge()
                        .buffer(16)
                        .onCompletion { cause: Throwable? ->
                            if (cause == null) {
                                finishedExecuting(0)
                            }
                        }
                        .catch { e: Throwable ->
                            if (e is Exception) {
                                logSyncFailure(e)
                            } else {
                                finishedExecuting(1)
                            }
                        }
                        .collect()
                }
            }
        }
    }

    internal fun getChangesFlows(rows: List<SyncObject?>?): Flow<Flow<JSONObject>?> {
        return flow {
            if (rows == null) {
                return@flow

            }
            for (syncObject in rows) {
                if (syncObject !is SyncRowCount) {
                    continue

                }

                // process all rows
                val needsUpdate = (syncObject.newCount + syncObject.updatedCount) > 0
                val needsDelete = syncObject.deletedCount > 0
                val tableStatus = TableSyncStatus(needsUpdate, needsDelete)
                val table = syncObject.tableName
                // The status is registered before its request is emitted. That way
                // finishedExecuting() sees the table even if its request never completes, and the
                // sync is then not counted as successful.
                tables[table] = tableStatus
                if (tableStatus.needsUpdate) {
                    emit(requestNewAndUpdated(syncObject))
                }

                if (tableStatus.needsDelete) {
                    emit(requestDeletes(syncObject))
                }
            }
        }
    }

    private fun requestNewAndUpdated(row: SyncRowCount): Flow<JSONObject>? {
        val numUpdates = row.updatedCount + row.newCount
        if (numUpdates == 0) {
            return null

        }

        val request = CompassHttpClient.getInstance().get(row.changesUrl, null, null)
        return request.asFlow().flowOn(Dispatchers.IO).onEach { json ->
            val responseArray = json.optJSONArray("array")
            if (responseArray != null) {
                onNewAndUpdatedResponse(row, responseArray.toString())
            }
        }
    }

    private fun requestDeletes(row: SyncRowCount): Flow<JSONObject>? {
        val numDeletes = row.deletedCount
        if (numDeletes < 1) {
            return null

        }

        val request = CompassHttpClient.getInstance().get(row.deletionsUrl, null, null)
        return request.asFlow().flowOn(Dispatchers.IO).onEach { json ->
            val responseArray = json.optJSONArray("array")
            if (responseArray != null) {
                onDeleteResponse(row, (responseArray))
            }
        }
    }

    /**
     * Called when the sync has ended. Cleans up, records the results and lets interested
     * parties know.
     *
     * @param doneType 0 when the sync succeeded, 1 when it failed, 2 when a big sync was requested
     */
    internal fun finishedExecuting(doneType: Int) {
        // Step 1.  First things first, record how long this sync took.
        val endTime = System.currentTimeMillis()
        val syncDuration = endTime - syncStartTime

        // Log the end time to the sync logger, if it is initialized.
        val syncLogger = SyncLogger.getSyncLogger()
        syncLogger?.logEndTime(endTime)

        //////
        // Step 2. Let's shut down the currently executing requests and clear out the fields.
        //////
        this.job?.cancel()
        // Clearing the job lets the next sync() start a new run.
        this.job = null

        // Step 3. Record if all tables successfully synced or not; a failed sync is never successful
        val successfulTables = ArrayList<String>()
        var success = doneType != 1
        for (table in this.tables.keys) {
            val status = this.tables[table]

            // An errored table counts as done in isDone(), so didError must be checked separately
            // to mark the whole sync as failed.
            if (status == null || status.didError || !status.isDone()) {
                success = false
            }

            // Add this table if it's not erred AND was changed.
            if (status != null && !status.didError && status.hasChanged()) {
                successfulTables.add(table)
            }
        }

        // Step 4. Notify listeners of the tables that changed.
        if (successfulTables.isNotEmpty()) {
            notifyContentResolver(successfulTables)
        }

        // Step 5. Record the date of this sync if changes were fully completed.
        if (success) {
            // The basis date was read before any request started. Rows that change on the server
            // during this sync therefore fall after it and are fetched again next time. If the sync
            // or any table failed, the old date is kept and everything is retried.
            AbstractSyncHelper.persistSyncEventSetting(eventOid, "lastDownSyncUTC", this.currentDownSyncBasisDate)
        }
        when (doneType) {
            2 -> AnalyticsEngine.incrementBigSyncCount()
            else ->{
                AnalyticsEngine.logDownSyncDuration(syncDuration)
                AnalyticsEngine.logSyncRowChanges(totalSyncRowCount)
                if (doneType == 1) {
                    AnalyticsEngine.incrementDownSyncFailureCount()
                }
            }
        }
        // Step 6. Let interested parties know this sync is done.
        SyncTaskHelper.sendDoneMessage(this, replyTo)
        CCLogger.verbose(TAG, "sync", String.format("----- Sync Finished (%s) -----", syncDuration))
    }

    /**
     * @param syncRowCount the row count of the synced table
     * @param response the JSON array of new and updated rows
     */
    fun onNewAndUpdatedResponse(syncRowCount: SyncRowCount?, response: String?) {
        if (syncRowCount == null || response == null) {
            return
        }

        // People and activities have their own deserializers. Every other table uses the generic
        // streaming one, keyed by table name.
        val deserializer = when(syncRowCount.tableName) {
            "people" -> PersonDeserializer()
            "activities" -> SessionDeserializer()
            else -> StreamingJsonDeserializer(syncRowCount.tableName)
        }

        try {
            deserializer.deserializeAndSaveObjects(eventOid, response)
        } catch (e: SyncException) {
            SyncLogger.logError(TAG, "onNewAndUpdatedResponse", "Error saving response for table ${syncRowCount.tableName}", e)
            tables[syncRowCount.tableName]?.didError = true
            return
        } catch (e: DatabaseException) {
            SyncLogger.logError(TAG, "onNewAndUpdatedResponse", "Error saving response for table ${syncRowCount.tableName}", e)
            tables[syncRowCount.tableName]?.didError = true
            return
        }

        // This is only reached when saving succeeded, so one failed table leaves its update flag
        // unset.
        tables[syncRowCount.tableName]?.hasSyncedUpdates = true
    }

    private fun onDeleteResponse(row: SyncRowCount, result: JSONArray) {
        //  we need to get the items back and mark them for deletion
        val deletedObjects = ObjectJSONSerializer.deserializeJSONObject(result)
        var items: List<String>? = null

        // A result that is not a list leaves items null, and nothing is deleted.
        if (deletedObjects is List<*>) {
            val listItems = deletedObjects.map {
                if (it != null) {
                    return@map it as String
                } else {
                    return@map null
                }
            }
            items = listItems.filterNotNull()

        }

        if (items.isNullOrEmpty()) {
            return

        }

        val tableName = row.tableName
        try {
            // The deletes run in one event-database transaction. A false result marks the table as
            // errored, and hasSyncedDeletes stays unset.
            val success = StorageManager.getInstance().databaseQueryHelper.executeInTransaction(DBContext.DBContextType.EVENT, (object : DBTransaction {
                override fun runWithDb(db: SQLiteDatabaseHolder): Boolean {
                    batchDeleteLocalItems(items, tableName)
                    return true
                }
            }))

            if (success) {
                tables[row.tableName]?.hasSyncedDeletes = true
            } else {
                tables[row.tableName]?.didError = true
            }
        } catch (e: SyncException) {
            tables[row.tableName]?.didError = true
            SyncLogger.logError(TAG, "onDeleteResponse", "Failed to delete rows for table = " + row.tableName, e)
        }
    }

    /**
     * Notifies the content resolver that changes have occurred, so that the loaders in open UI elements will notice them.
     *
     * @param tablesChanged the tables that have been changed during this sync--i.e. those that should result in a change notification to the loaders.
     */
    private fun notifyContentResolver(tablesChanged: ArrayList<String>) {
        try {
            // Without a selected event no entity URIs can be built, so no listeners are notified.
            val selectedEvent = Event.getSelectedEvent() ?: return

            // if the themes changed, refresh the cached theme

            if (tablesChanged.contains("themes")) {
                Theme.refreshCachedThemeJson()
            }

            val context: Context = ApplicationDelegate.getContext()

            // Now we want to notify anyone who is listening to these tables that change has occurred.
            val resolver: ContentResolver? = context.contentResolver

            if (resolver == null) {
                return
            }
            if (tablesChanged.contains("custom_list_items")) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "custom-lists").build(), null)
            }

            if (tablesChanged.contains("maps")) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "maps").build(), null)
            }

            if (tablesChanged.contains("locations")) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "locations").build(), null)
            }

            if (tablesChanged.contains("activities")) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "activities").build(), null)
            }

            if (tablesChanged.contains("launch_items")) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "launch-items").build(), null)
            }

            if (tablesChanged.contains("banners")) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "banners").build(), null)
            }

            if (tablesChanged.contains("contacts")) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "contacts").build(), null)
            }

            if (tablesChanged.contains("maps")) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "maps").build(), null)
            }

            if (tablesChanged.contains("surveys")) {
                // Send out a notification that updates to the surveys are ready
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(Intent("com.pelnenix.eventSurveyUpdated"))
            }

            if (tablesChanged.contains("beacon_triggers")) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "beacon_triggers").build(), null)
            }

            if (tablesChanged.contains("group_restrictions")) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "group-restrictions").build(), null)
            }

            if (tablesChanged.contains("translations")) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "translations").build(), null)
            }

            if (tablesChanged.contains("entity_policies")) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "entity-policies").build(), null)
            }

            if (tablesChanged.contains("entity_policy_memberships")) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "entity-policy-memberships").build(), null)
            }

            // Multi-level lists draw on several tables, so a change to any one of them triggers
            // this notification.
            if (changesAffectMultiLevelLists(tablesChanged)) {
                resolver.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "multi-level-lists").build(), null)
                // changes to multi-level list data also affect the event compass list
                resolver.notifyChange(EventContentProvider.buildListUri(selectedEvent, "event-compass").build(), null)
            }

            // Only notify the activity tracks list if any of the tables it depends on have been updated.
            if (tablesChanged.contains("activities") || tablesChanged.contains("tracks") || tablesChanged.contains("locations") || tablesChanged.contains("schedule_items") || tablesChanged.contains("group_restrictions") || tablesChanged.contains("assets")) {
                resolver.notifyChange(EventContentProvider.buildListUri(selectedEvent, "activity-tracks").build(), null)
            }
        } catch (e: RuntimeException) {
            // Runtime exceptions from notifying listeners are logged and dropped. The sync result
            // and done message below do not depend on them.
            CCLogger.error(TAG, "notifyContentResolver", "Catching an exception that would normally crash the app.", e)
        }

    }

    private fun changesAffectMultiLevelLists(tablesChanged: ArrayList<String>): Boolean {
        // The table list is built lazily on first use and then reused for later syncs.
        if (mllTables == null) {
            mllTables = ArrayList()
            mllTables!!.add("organizations")
            mllTables!!.add("activities")
            mllTables!!.add("people")
            mllTables!!.add("tags")
            mllTables!!.add("maps")
            mllTables!!.add("group_restrictions")
        }

        mllTables?.forEach { tableName ->
            if (tablesChanged.contains(tableName)) {
                return true
            }
        }

        return false
    }

    class TableSyncStatus(val needsUpdate: Boolean, val needsDelete: Boolean) {
        /**
         * This gives Java callers the getter name didError() instead of getDidError().
         */
        @Volatile
        @get:JvmName("didError")
        var didError: Boolean = false
        @Volatile
        var hasSyncedUpdates: Boolean = false
        @Volatile
        var hasSyncedDeletes: Boolean = false

        fun isDone(): Boolean {
            // && binds tighter than ||. An errored table is always done. Otherwise each needed
            // part must have synced: needsUpdate true with hasSyncedUpdates false means not done.
            return didError || (!needsDelete || hasSyncedDeletes) && (!needsUpdate || hasSyncedUpdates)
        }

        fun hasChanged(): Boolean {
            // This reflects what the server reported as changed, not what was actually saved.
            return needsUpdate || needsDelete
        }
    }

    companion object {

        @JvmField
        val TAG: String = DatabaseSync::class.java.simpleName
    }
}
