package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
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

    public void deserializeAndSaveObjects(String json) throws SyncException, DatabaseException {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getDatabase(DBContextType.EVENT);
        if (db == null) throw new DatabaseException("no event database");
        JSONArray rows;
        try {
            rows = new JSONArray(json);
        } catch (JSONException e) {
            throw new SyncException("bad rows for " + tableName, e);
        }
        db.beginTransaction();
        try {
            for (int i = 0; i < rows.length(); i++) {
                SyncObject row = new SyncObject();
                row.readJSON(rows.optJSONObject(i));
                if (row.getOid() == null) throw new SyncException("row without oid in " + tableName);
                if (SyncObject.upsert(db, tableName, row.values) == -1) throw new DatabaseException("row not saved in " + tableName);
            }
            db.setTransactionSuccessful();
        } catch (android.database.SQLException e) {
            throw new DatabaseException("saving " + tableName + " failed", e);
        } finally {
            db.endTransaction();
        }
    }
}
