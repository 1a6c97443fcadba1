package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/** A row of a model table (see @DatabaseTable), kept as ContentValues and stored in the app or event database. */
public class SyncObject implements Parcelable {
    /**
     * This one shared set is what jsonFieldsToExcludeOnSerialize hands out.
     */
    private static final Set<String> EXCLUDED = new HashSet<>(Arrays.asList("_id", "oid", "created_at", "updated_at", "updated_by"));
    /**
     * Column names per "databasePath|table" key; columns() guards it by synchronizing on the map
     * itself.
     */
    private static final Map<String, Set<String>> COLUMNS = new HashMap<>();

    /**
     * All of the row's data. The finders, readJSON and CREATOR fill or replace it, and
     * getContentValues returns this same instance, so changes made through it change the object.
     */
    protected ContentValues values = new ContentValues();

    public SyncObject() {
    }

    public SyncObject(ContentValues values) {
        // A null argument gives empty values, so later reads and puts never hit a null map.
        this.values = values == null ? new ContentValues() : values;
    }

    // region statics
    public static String tableName(Class<?> c) {
        DatabaseTable t = c.getAnnotation(DatabaseTable.class);
        // A class without @DatabaseTable gives null.
        return t == null ? null : t.tableName();
    }

    static SQLiteDatabaseHolder db(Class<?> c) {
        return StorageManager.getInstance().getDatabase(c);
    }

    static <T extends SyncObject> T newInstance(Class<T> c) {
        try {
            // Needs a no-argument constructor that reflection can call; any failure is rethrown
            // unchecked as IllegalStateException.
            return c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + c, e);
        }
    }

    public static Set<String> jsonFieldsToExcludeOnSerialize() {
        return EXCLUDED;
    }

    public static <T extends SyncObject> List<T> findByCriteria(boolean distinct, Class<T> c, String selection, String[] args, String orderBy, String limit) {
        List<T> list = new ArrayList<>();
        SQLiteDatabaseHolder db = db(c);
        // A class with no database gives an empty list, not an error.
        if (db == null) return list;
        // try-with-resources closes the cursor even if creating an instance throws partway through
        // the rows.
        try (Cursor cursor = db.query(distinct, tableName(c), null, selection, args, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                T o = newInstance(c);
                // Every column of the row, _id included, is copied into the new object's values.
                DatabaseUtils.cursorRowToContentValues(cursor, o.values);
                list.add(o);
            }
        }
        return list;
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> c, String selection, String[] args, String orderBy) {
        return findByCriteria(false, c, selection, args, orderBy, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> c, String selection, String[] args) {
        return findByCriteria(false, c, selection, args, null, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> c, String selection, String orderBy) {
        return findByCriteria(false, c, selection, null, orderBy, null);
    }

    /** Rows whose column is one of the values. */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> c, String column, List<String> values) {
        if (values == null || values.isEmpty()) return new ArrayList<>();
        // An empty list returns early because "IN ()" is not valid SQL. For three values the
        // selection becomes "column IN (?,?,?)", with the values bound in order.
        String marks = TextUtils.join(",", Collections.nCopies(values.size(), "?"));
        return findByCriteria(c, column + " IN (" + marks + ")", values.toArray(new String[0]));
    }

    public static <T extends SyncObject> T findFirstByCriteria(Class<T> c, String selection, String... args) {
        // The limit "1" reads at most one row; null when none matches.
        List<T> list = findByCriteria(false, c, selection, args, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T extends SyncObject> T findFirstByField(Class<T> c, String field, String value) {
        return findFirstByCriteria(c, field + " = ?", value);
    }

    public static <T extends SyncObject> T findFirstByOid(Class<T> c, String oid) {
        // A null oid returns null without a query.
        return oid == null ? null : findFirstByField(c, "oid", oid);
    }

    public static long getCount(Class<?> c) {
        return getCount(c, null);
    }

    public static long getCount(Class<?> c, String selection, String... args) {
        SQLiteDatabaseHolder db = db(c);
        // Counts rows without loading them; 0 when the class has no database.
        return db == null ? 0 : DatabaseUtils.queryNumEntries(db.getDatabase(), tableName(c), selection, args);
    }

    public static <T extends SyncObject> List<T> restoreObjectFromParcelableArray(Parcelable[] array, Class<T> c) {
        List<T> list = new ArrayList<>();
        // Elements of other types are dropped, so the list can be shorter than the array.
        for (Parcelable p : array) if (c.isInstance(p)) list.add(c.cast(p));
        return list;
    }

    private static Set<String> columns(SQLiteDatabaseHolder db, String table) {
        // The database path is part of the key because one table name can be looked up in
        // different database files.
        String key = db.getDatabase().getPath() + "|" + table;
        synchronized (COLUMNS) {
            Set<String> set = COLUMNS.get(key);
            if (set == null) {
                set = new HashSet<>();
                try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                    while (c.moveToNext()) set.add(c.getString(c.getColumnIndexOrThrow("name")));
                }
                // An empty result, such as for a table that does not exist yet, is not cached, so
                // the next call reads the schema again.
                if (!set.isEmpty()) COLUMNS.put(key, set);
            }
            return set;
        }
    }
    // endregion

    // region columns
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The columns of the base class with their value types, kept in insertion order by the
        // LinkedHashMap.
        LinkedHashMap<String, Class<?>> map = new LinkedHashMap<>();
        map.put("oid", String.class);
        map.put("created_at", Date.class);
        map.put("updated_at", Date.class);
        map.put("updated_by", String.class);
        return map;
    }

    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getTableName() {
        return tableName(getClass());
    }

    public ContentValues getContentValues() {
        return values;
    }

    public String getAsString(String key) {
        return values.getAsString(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    protected boolean getBoolean(String key) {
        String v = values.getAsString(key);
        // Accepts "1", "t" or "true" in any case; anything else, null included, is false.
        return v != null && ("1".equals(v) || "t".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v));
    }

    protected void putBoolean(String key, boolean value) {
        // Stored as the integer 1 or 0; getBoolean reads 1 back as "1", which counts as true.
        values.put(key, value ? 1 : 0);
    }

    protected Date getDate(String key, TimeZone zone) {
        return SyncDateHelper.parseDateString(getAsString(key), zone);
    }

    protected void putDate(String key, Date date, TimeZone zone) {
        // A null date stores SQL NULL instead of text.
        values.put(key, date == null ? null : SyncDateHelper.formatDate(date, zone));
    }

    /** Time zone of wall-clock columns such as start_datetime: the selected event's. */
    protected static TimeZone eventZone() {
        TimeZone tz = Event.getSelectedEventTimeZone();
        // Falls back to the device zone when no event zone is known.
        return tz == null ? TimeZone.getDefault() : tz;
    }

    public String getOid() {
        return getAsString("oid");
    }

    public void setOid(String oid) {
        put("oid", oid);
    }

    public String getUpdatedBy() {
        return getAsString("updated_by");
    }

    public void setUpdatedBy(String updatedBy) {
        put("updated_by", updatedBy);
    }

    public Date getCreatedAt() {
        // created_at and updated_at are always read and written in UTC, unlike the wall-clock
        // columns that use eventZone.
        return getDate("created_at", SyncDateHelper.UTC);
    }

    public void setCreatedAt(Date date) {
        putDate("created_at", date, SyncDateHelper.UTC);
    }

    public Date getUpdatedAt() {
        return getDate("updated_at", SyncDateHelper.UTC);
    }

    public void setUpdatedAt(Date date) {
        putDate("updated_at", date, SyncDateHelper.UTC);
    }
    // endregion

    // region persistence
    /** Updates the row with this oid or inserts it (a new object gets a local oid). Returns -1 when nothing was written. */
    public long save() {
        SQLiteDatabaseHolder db = db(getClass());
        if (db == null) return -1;
        // A random UUID gives a new object its key before the write, so upsert does not drop it
        // for lacking an oid.
        if (TextUtils.isEmpty(getOid())) setOid(UUID.randomUUID().toString());
        return upsert(db, getTableName(), values);
    }

    /**
     * Writes the values that are columns of the table: update of the row with that key, else insert. The key
     * is the oid, or the name in the settings tables, which have none; a row without its key is not written.
     */
    static long upsert(SQLiteDatabaseHolder db, String table, ContentValues values) {
        Set<String> cols = columns(db, table);
        ContentValues cv = new ContentValues(values);
        // Only the copy loses keys that are not table columns; the object's own values keep them.
        for (String k : values.keySet()) if (!cols.contains(k)) cv.remove(k);
        // A table without an oid column is keyed by name.
        String key = cols.contains("oid") ? "oid" : "name";
        // Also returns -1 when no column survives the filter or the key value is null.
        if (cv.size() == 0 || cv.getAsString(key) == null) return -1;
        int n = db.update(table, cv, key + " = ?", new String[]{cv.getAsString(key)});
        // Returns the updated row count when a row matched, else what insert returns. Example:
        // {oid:"a", name:"x", extra:"y"} on a table with the columns oid and name updates the row
        // where oid = 'a' with only oid and name, and inserts that pair when no row has that oid.
        return n > 0 ? n : db.insert(table, null, cv);
    }

    public int delete() {
        SQLiteDatabaseHolder db = db(getClass());
        // Returns 0, without querying, when there is no database or no oid.
        return db == null || getOid() == null ? 0 : db.delete(getTableName(), "oid = ?", new String[]{getOid()});
    }

    /** Moves the stored row to the oid the server gave. */
    public void updateWithNewOid(String newOid) {
        String old = getOid();
        // Nothing happens for an empty new oid or one equal to the current oid.
        if (TextUtils.isEmpty(newOid) || newOid.equals(old)) return;
        SQLiteDatabaseHolder db = db(getClass());
        // With no stored oid there is no row to move, so only the in-memory oid changes.
        if (db != null && old != null) {
            ContentValues cv = new ContentValues();
            cv.put("oid", newOid);
            db.update(getTableName(), cv, "oid = ?", new String[]{old});
        }
        // Set even when no database was found, so a later save writes under the new oid.
        setOid(newOid);
    }
    // endregion

    // region JSON
    /** Copies every JSON key: nested objects and arrays as JSON text, booleans as 1/0. */
    public void readJSON(JSONObject json) {
        if (json == null) return;
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = json.opt(k);
            // JSON null becomes SQL NULL. Integer and Long values are stored as long and other
            // numbers as double, so 3 stays integral and 3.5 stays a double; everything else is
            // stored as its toString text.
            if (v == null || v == JSONObject.NULL) values.putNull(k);
            else if (v instanceof Boolean) values.put(k, (Boolean) v ? 1 : 0);
            else if (v instanceof Integer || v instanceof Long) values.put(k, ((Number) v).longValue());
            else if (v instanceof Number) values.put(k, ((Number) v).doubleValue());
            else values.put(k, v.toString());
        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            for (String k : values.keySet()) {
                if ("_id".equals(k)) continue;
                Object v = values.get(k);
                // Text starting with "[" or "{" is parsed back into JSON, so values readJSON
                // flattened go out nested again. Such text that is not valid JSON makes the method
                // throw IllegalStateException.
                if (v instanceof String && ((String) v).startsWith("[")) v = new JSONArray((String) v);
                else if (v instanceof String && ((String) v).startsWith("{")) v = new JSONObject((String) v);
                // Nulls are written as JSONObject.NULL so the key stays in the output.
                json.put(k, v == null ? JSONObject.NULL : v);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
    // endregion

    // region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The class name goes first so CREATOR can rebuild the right subclass; the reader must
        // take it before the values.
        dest.writeString(getClass().getName());
        values.writeToParcel(dest, flags);
    }

    @SuppressWarnings("unchecked")
    public static final Creator<SyncObject> CREATOR = new Creator<SyncObject>() {
        @Override
        public SyncObject createFromParcel(Parcel in) {
            try {
                // Class.forName plus newInstance needs a loadable class with a no-argument
                // constructor; an unknown name ends in IllegalStateException.
                SyncObject o = newInstance((Class<SyncObject>) Class.forName(in.readString()));
                // Reads the values from where the class name ended, replacing the new instance's
                // empty set.
                o.values = ContentValues.CREATOR.createFromParcel(in);
                return o;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public SyncObject[] newArray(int size) {
            return new SyncObject[size];
        }
    };
    // endregion

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
