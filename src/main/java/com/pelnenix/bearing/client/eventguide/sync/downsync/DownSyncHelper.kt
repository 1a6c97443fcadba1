/*
 * Fetches the selected event's down-sync summary from the backend and keeps its parts for the
 * caller: the database download URL, the server time of the answer and one row count per table.
 * resetDownSyncRowCounts has to run first. Until then all three fields are null and
 * totalSyncRowCount is zero.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync

import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.EventSetting
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.sync.SyncRowCount
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import java.util.Date

/**
 * Asks the server what changed in the selected event since lastDownSyncUTC:
 * {"server_time", "database_download_url", "tables": [row counts]}.
 */
class DownSyncHelper : AbstractSyncHelper() {
    var databaseDownloadUrl: String? = null
        private set
    var syncRowCounts: List<SyncObject?>? = null
        private set
    private var lastResponseDate: Date? = null

    fun getLastResponseDate(): Date? = lastResponseDate

    /**
     * Adds up the new, updated and deleted counts of each SyncRowCount entry. For example, 3, 1
     * and 0 in one table plus 2, 0 and 5 in another give 11.
     */
    fun totalSyncRowCount(): Int =
        syncRowCounts.orEmpty().filterIsInstance<SyncRowCount>().sumOf { it.newCount + it.updatedCount + it.deletedCount }

    @Throws(SyncException::class)
    fun resetDownSyncRowCounts() {
        // An empty selected oid is treated the same as no selected event.
        val eventOid = Event.getSelectedEventOid()?.takeIf { it.isNotEmpty() } ?: throw SyncException("No selected event")
        val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_DOWN_SYNC_URL, eventOid)
        // Without a stored lastDownSyncUTC setting, no since parameter is sent.
        EventSetting.settingValueForName("lastDownSyncUTC")?.let { url.appendQueryParameter("since", it) }
        // The call blocks on waitForResponse. A JSON result with no body and an error result both
        // become a SyncException, and the error case carries the underlying exception.
        val json = when (val result = CompassHttpClient.getInstance().get(url.toString(), null, null).waitForResponse()) {
            is JsonHttpResult -> result.json ?: throw SyncException("Empty row counts")
            is ErrorHttpResult -> throw SyncException("Row counts failed", result.error?.exception)
        }
        // optString gives an empty string, not null, when the answer has no database_download_url.
        databaseDownloadUrl = json.optString("database_download_url")
        // A missing server_time becomes an empty string, which parseSyncDate turns into null, as
        // it does an unparsable one. Either way the device clock is used instead.
        lastResponseDate = parseSyncDate(json.optString("server_time")) ?: Date()
        val tables = json.optJSONArray("tables")
        // A missing tables array gives an empty list. The !! is never reached in that case,
        // because the range is then empty.
        syncRowCounts = (0 until (tables?.length() ?: 0)).map { SyncRowCount(tables!!.getJSONObject(it)) }
    }
}
