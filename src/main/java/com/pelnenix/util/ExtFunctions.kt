/*
 * Small extension helpers for reading cursor columns by name, opening the selected event's
 * preferences, quoting strings and walking cursor rows.
 */
package com.pelnenix.util

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Event
import java.util.Calendar

fun Cursor.getStringOrNull(columnName: String): String? {
    return getColumnIndex(columnName)
        .let { index -> if (index >= 0) index else null }
        ?.run { getString(this) }
}

/**
 * Unlike getStringOrNull, both a missing column and an SQL NULL give an empty string.
 */
fun Cursor.getStringOrEmpty(columnName: String): String {
    return getColumnIndex(columnName
    ).let { index ->
            if (index >= 0 && !isNull(index)) index else null
        }?.let { getString(it) }
                ?: ""
}

fun Context.getEventSharedPreferences(): SharedPreferences {
    // The file name joins the application oid resource and the selected event oid, so each event
    // gets its own private preferences.
    return String.format("pelnenix_app_preferences_app%s_event%s",
            getString(R.string.cc_application_oid),
            Event.getSelectedEventOid())
            .let { prefName -> getSharedPreferences(prefName, Context.MODE_PRIVATE) }
}

val String.singleQuoted get() = "'" + this + "'"

fun Cursor.copySparseContentsTo(contents: ContentValues, vararg keys: String) {
    keys.forEach { key ->
        contents.put(key, getStringOrNull(key))
    }
}

fun Calendar.setHourOfDay(value: Int){
    set(Calendar.HOUR_OF_DAY, value)
}

inline infix fun Int.greaterThan(other: Int): Boolean {
    return this > other
}

inline infix fun Int.greaterThanOrEqual(other: Int): Boolean {
    return this >= other
}

/**
 * Every element is the same cursor moved to the next row, so read its columns before advancing; an
 * empty cursor yields nothing.
 */
fun Cursor.asSequence() = sequence<Cursor> {
    if (moveToFirst()) {
        do {
            yield(this@asSequence)
        } while (moveToNext())
    }
}
