/*
 * Wraps one open SQLiteDatabase and forwards each call to it unchanged. The exceptions are
 * replace(), which always inserts with CONFLICT_REPLACE and no null-column hack, and the bound
 * query builder. Callers get holders from StorageManager and run their reads, writes and
 * transactions through them.
 */
package com.pelnenix.bearing.client.util.db.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder

/**
 * Thin wrapper of an open SQLiteDatabase (app or event database).
 */
class SQLiteDatabaseHolder(val database: SQLiteDatabase) {

    @JvmOverloads
    fun query(table: String, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?,
              groupBy: String?, having: String?, orderBy: String?, limit: String? = null): Cursor =
        database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)

    fun query(distinct: Boolean, table: String, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?,
              groupBy: String?, having: String?, orderBy: String?, limit: String?): Cursor =
        database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = database.rawQuery(sql, selectionArgs)

    fun execSQL(sql: String) = database.execSQL(sql)

    fun execSQL(sql: String, args: Array<Any?>) = database.execSQL(sql, args)

    /**
     * Returns the new row id, or -1 when the insert fails. insertOrThrow throws instead.
     */
    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long = database.insert(table, nullColumnHack, values)

    fun insertOrThrow(table: String, nullColumnHack: String?, values: ContentValues): Long =
        database.insertOrThrow(table, nullColumnHack, values)

    fun insertWithOnConflict(table: String, nullColumnHack: String?, values: ContentValues, conflictAlgorithm: Int): Long =
        database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm)

    /**
     * Every table with an oid has a unique index on it. So inserting a row whose oid already
     * exists deletes the old row and stores the new one.
     */
    fun replace(table: String, values: ContentValues): Long =
        database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        database.update(table, values, whereClause, whereArgs)

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int = database.delete(table, whereClause, whereArgs)

    /**
     * Pair this with endTransaction in a finally block. Changes commit only if
     * setTransactionSuccessful ran before endTransaction; otherwise they roll back.
     */
    fun beginTransaction() = database.beginTransaction()

    fun setTransactionSuccessful() = database.setTransactionSuccessful()

    fun endTransaction() = database.endTransaction()

    fun inTransaction(): Boolean = database.inTransaction()

    fun yieldIfContendedSafely(): Boolean = database.yieldIfContendedSafely()

    /** A query builder bound to this database, so its query() needs no database argument. */
    val sqLiteQueryBuilder: BoundQueryBuilder
        get() = BoundQueryBuilder()

    /**
     * Inner, so query() reaches the holder's database. Each read of sqLiteQueryBuilder makes a new
     * builder, so set its tables and run the query on one saved instance.
     */
    inner class BoundQueryBuilder : SQLiteQueryBuilder() {
        fun query(projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                  groupBy: String?, having: String?, sortOrder: String?): Cursor =
            query(database, projection, selection, selectionArgs, groupBy, having, sortOrder)
    }
}
