/*
 * Parses a JSON array of row objects and upserts each one into a single table of the given event's
 * database, all inside one transaction. Subclasses only fix the table name. Unparseable JSON
 * becomes a SyncException. A row that fails to save, or an SQLException, aborts the batch so no
 * row of it is kept.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;

import org.json.JSONArray;
import org.json.JSONException;

/** Saves a down-synced JSON array of rows (objects keyed by column) into one table of the event database. */
public class StreamingJsonDeserializer {
    private final String tableName;

    public StreamingJsonDeserializer(String tableName) {
        this.tableName = tableName;
    }

    /** Saves into the database of the event with this oid, whichever event is selected. */
    public void deserializeAndSaveObjects(String eventOid, String json) throws SyncException, DatabaseException {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getDatabase(new DBContext.EventDb(eventOid));
        JSONArray rows;
        try {
            rows = new JSONArray(json);
        } catch (JSONException e) {
            throw new SyncException("bad rows for " + tableName, e);
        }
        // Parsing is done before the transaction opens, so bad JSON never starts one.
        db.beginTransaction();
        try {
            for (int i = 0; i < rows.length(); i++) {
                SyncObject row = new SyncObject();
                row.readJSON(rows.optJSONObject(i));
                // Throwing here skips setTransactionSuccessful, so endTransaction rolls back every
                // row already written in this batch.
                if (SyncObject.upsert(db, tableName, row.values) == -1) throw new DatabaseException("row not saved in " + tableName);
            }
            db.setTransactionSuccessful();
        } catch (android.database.SQLException e) {
            throw new DatabaseException("saving " + tableName + " failed", e);
        } finally {
            // Runs on every path; the changes are committed only if setTransactionSuccessful was
            // reached.
            db.endTransaction();
        }
    }
}
