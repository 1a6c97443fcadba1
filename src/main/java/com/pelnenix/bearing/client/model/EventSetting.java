/*
 * Reads and writes name/value rows of event_settings in the storage manager's event databases.
 * Both save overloads go through one update-or-insert path that tags each row with who wrote it.
 * Reads return the first matching value, or null when there is no database or no matching row.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/** Name/value settings of the selected event (table event_settings; server ones plus client ones). */
public final class EventSetting {
    private EventSetting() {
    }

    public static String settingValueForName(String name) {
        return read(DBContextType.EVENT, "event_settings", name);
    }

    /** clientSetting marks the value as written by the app (updated_by 'C'). */
    public static void saveSettingValueForName(String value, String name, boolean clientSetting) {
        save(StorageManager.getInstance().getDatabase(DBContextType.EVENT), value, name, clientSetting);
    }

    /** The same in the database of the event with this oid, whichever event is selected. */
    public static void saveSettingValueForName(String eventOid, String value, String name, boolean clientSetting) {
        save(StorageManager.getInstance().getDatabase(new DBContext.EventDb(eventOid)), value, name, clientSetting);
    }

    private static void save(SQLiteDatabaseHolder db, String value, String name, boolean clientSetting) {
        ContentValues cv = new ContentValues();
        // write adds name and value to this same ContentValues, so the updated_by tag goes into
        // whichever update or insert runs.
        cv.put("updated_by", clientSetting ? "C" : "S");
        write(db, "event_settings", name, value, cv);
    }

    static String read(DBContextType type, String table, String name) {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getDatabase(type);
        // A missing database reads as an unset setting, not an error.
        if (db == null) return null;
        try (Cursor c = db.query(table, new String[]{"value"}, "name = ?", new String[]{name}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static void write(SQLiteDatabaseHolder db, String table, String name, String value, ContentValues cv) {
        if (db == null) return;
        cv.put("name", name);
        cv.put("value", value);
        // Updates first and inserts only when no row matched, so repeated saves of a name do not
        // add rows; if several rows already share a name, all of them are updated.
        if (db.update(table, cv, "name = ?", new String[]{name}) == 0) db.insert(table, null, cv);
    }
}
