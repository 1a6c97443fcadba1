package com.pelnenix.bearing.client.model.sync

import android.database.SQLException
import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.util.db.StorageManager
import org.json.JSONObject

/**
 * What changed in one table since the last down sync, with the URLs of the changed and deleted rows.
 */
class SyncRowCount(json: JSONObject) : SyncObject() {
    /**
     * optString gives "" when table_name is missing; the counts default to 0.
     */
    private val table: String = json.optString("table_name")
    val newCount = json.optInt("new_count")
    val updatedCount = json.optInt("updated_count")
    val deletedCount = json.optInt("deleted_count")
    val changesUrl: String = json.optString("changes_url")
    val deletionsUrl: String = json.optString("deletions_url")

    override fun getTableName(): String = table
}

/** Deletes the rows with these oids from a table of the selected event's database. */
@Throws(SyncException::class)
fun batchDeleteLocalItems(items: List<String>, tableName: String) {
    val db = StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT) ?: throw SyncException("No event database")
    try {
        // Each statement binds at most 500 oids, which stays under SQLite's bound-variable limit;
        // e.g. 1200 oids run as 500, 500 and 200.
        items.chunked(500).forEach { chunk ->
            db.delete(tableName, "oid IN (${chunk.joinToString(", ") { "?" }})", chunk.toTypedArray())
        }
    } catch (e: SQLException) {
        // Chunks deleted before the failure stay deleted; no transaction is used here.
        throw SyncException("Deleting rows of $tableName failed", e)
    }
}
