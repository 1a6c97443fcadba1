/*
 * Opens the SQLite files of the app and of each event and hands them out wrapped in
 * SQLiteDatabaseHolder. Lookups by context type or by model class resolve to a DBContext. The
 * DBContext overload creates and caches one open helper per file name, and that helper's onCreate
 * runs APP_SCHEMA or EVENT_SCHEMA on a new file. Opening and deleting are synchronized on the
 * single instance, so no helper is created for a file while it is being deleted.
 */
package com.pelnenix.bearing.client.util.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder
import java.io.File

/**
 * Opens the app database and one database per downloaded event (file event_<oid>.db).
 */
class StorageManager private constructor(private val context: Context) {
    /**
     * Keyed by file name, so each file is opened through one helper until it is deleted.
     */
    private val helpers = HashMap<String, SQLiteOpenHelper>()

    val databaseQueryHelper: DatabaseQueryHelper
        get() = DatabaseQueryHelper

    /** The selected event's database, or null when no event is selected. */
    val writableDatabase: SQLiteDatabaseHolder?
        get() = getDatabase(DBContextType.EVENT)

    val appDatabase: SQLiteDatabaseHolder
        get() = getDatabase(DBContext.AppDb)

    /**
     * Event lookups return null when no event is selected or when its oid is empty.
     */
    fun getDatabase(type: DBContextType): SQLiteDatabaseHolder? =
        if (type == DBContextType.APP) appDatabase
        else Event.getSelectedEventOid()?.takeIf { it.isNotEmpty() }?.let { getDatabase(DBContext.EventDb(it)) }

    /** The database of a model class, chosen by its @DBContext annotation (event database if none). */
    fun getDatabase(modelClass: Class<*>): SQLiteDatabaseHolder? =
        getDatabase(modelClass.getAnnotation(com.pelnenix.bearing.client.annotation.DBContext::class.java)?.value ?: DBContextType.EVENT)

    @Synchronized
    fun getDatabase(dbContext: DBContext): SQLiteDatabaseHolder {
        val name = databaseName(dbContext)
        // An event file gets EVENT_SCHEMA and the app file gets APP_SCHEMA. For example, oid 42
        // maps to event_42.db.
        val helper = helpers.getOrPut(name) {
            OpenHelper(context, name, if (dbContext is DBContext.EventDb) EVENT_SCHEMA else APP_SCHEMA)
        }
        return SQLiteDatabaseHolder(helper.writableDatabase)
    }

    fun getEventDatabaseFile(eventOid: String): File = context.getDatabasePath(databaseName(DBContext.EventDb(eventOid)))

    @Synchronized
    fun deleteEventDatabase(eventOid: String) {
        val name = databaseName(DBContext.EventDb(eventOid))
        // The cached helper is closed before the file is deleted, so a later getDatabase does not
        // reuse a handle to the deleted file. The next call creates a fresh, empty event database.
        helpers.remove(name)?.close()
        context.deleteDatabase(name)
    }

    private fun databaseName(dbContext: DBContext) = when (dbContext) {
        is DBContext.EventDb -> "event_${dbContext.eventOid}.db"
        DBContext.AppDb -> "bearing.db"
    }

    private class OpenHelper(context: Context, name: String, private val schema: List<String>) :
        SQLiteOpenHelper(context, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) = schema.forEach(db::execSQL)
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object {
        private var instance: StorageManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): StorageManager =
            instance ?: StorageManager(ApplicationDelegate.getContext().applicationContext).also { instance = it }
    }
}
