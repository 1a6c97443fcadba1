/*
 * Builds a local copy of an event in one blocking call. It resolves the event JSON, fetches the
 * database package and replaces any old event database. It then fills the tables in a single
 * transaction, saves the Event row and notifies observers. HTTP and JSON errors are thrown out of
 * download. If filling the tables fails, the transaction ends without being marked successful, so
 * the inserts roll back, but the old database has already been deleted by then.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download

import android.database.sqlite.SQLiteDatabase
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.client.util.db.DBContext
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import java.io.IOException
import java.util.Date
import org.json.JSONObject

/**
 * Downloads an event: its details from directoryInfoUrl ({"event": {...}}) when the request has no
 * database URL, then its database package {"server_time", "tables": {"<table>": [rows]}} into a new
 * event database; the event row is saved in the app database, then the app's events and the
 * event's content are notified.
 */
object EventDownloader {

    @JvmStatic
    @Throws(Exception::class)
    fun download(request: EventDownloadRequest): Event {
        // Without a database URL the request's event JSON is not used, and the details come from
        // the directory instead.
        val eventJson = if (request.databaseUrl.isNullOrEmpty()) {
            getJson(request.directoryInfoUrl ?: throw IOException("No directory info url")).getJSONObject("event")
        } else {
            request.eventJSON
        }
        val event = Event.fromJSON(eventJson)
        // The request's database URL takes precedence over the one in the event JSON.
        val databaseUrl = request.databaseUrl ?: event.databaseUrl ?: throw IOException("Event ${event.oid} has no database url")
        val content = getJson(databaseUrl)

        val storage = StorageManager.getInstance()
        // Deleting first means a re-download starts from an empty database.
        storage.deleteEventDatabase(event.oid)
        // An empty encryption key is turned into null before the database is opened.
        val db = storage.getDatabase(DBContext.EventDb(event.oid, event.packageEncryptionKey?.ifEmpty { null }))
        db.beginTransaction()
        try {
            val tables = content.optJSONObject("tables") ?: JSONObject()
            for (table in tables.keys()) {
                // The local table's columns come from SQLite's table_info. A table missing locally
                // gives an empty set, so all of its rows are skipped.
                val columns = db.rawQuery("PRAGMA table_info($table)", null).use { c ->
                    generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("name")) else null }.toSet()
                }
                val rows = tables.getJSONArray(table)
                for (i in 0 until rows.length()) {
                    val values = SyncObject().apply { readJSON(rows.getJSONObject(i)) }.contentValues
                    // Fields the local schema lacks are dropped, so a package with extra columns
                    // still inserts. Example: row {oid, name, extra} into a table with columns oid
                    // and name inserts only those two.
                    values.keySet().filter { it !in columns }.forEach(values::remove)
                    // Rows left with no values are skipped, and CONFLICT_REPLACE lets a repeated
                    // key overwrite the earlier row.
                    if (values.size() > 0) db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
            // Uses the package's server_time, or the current time formatted by the sync helper
            // when server_time is missing or empty.
            db.execSQL("INSERT OR REPLACE INTO event_settings(name, value) VALUES (?, ?)",
                arrayOf<Any?>("lastDownSyncUTC", content.optString("server_time").ifEmpty { null } ?: AbstractSyncHelper.formatSyncDate(Date())))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Reached only after the transaction completes, so a failed package leaves no Event row
        // saved by this call.
        event.updatedBy = "S"
        event.save()
        ApplicationDelegate.getContext().contentResolver.notifyChange(AppContentProvider.getEventsUri(), null)
        ApplicationDelegate.getContext().contentResolver.notifyChange(EventContentProvider.eventUri(event.oid).build(), null)
        return event
    }

    /**
     * Turns a result into a JSON object or an exception; a JSON result with no body counts as a
     * failure.
     */
    private fun getJson(url: String): JSONObject =
        when (val result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse()) {
            is JsonHttpResult -> result.json ?: throw IOException("Empty answer from $url")
            is ErrorHttpResult -> throw result.error.exception ?: IOException("Download of $url failed: ${result.statusCode}")
        }
}
