package com.pelnenix.bearing.client.eventguide.detail

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.EventContentProvider

/**
 * Reads the row with this oid from the selected event's table as column name -> text, or null
 * when there is no such row.
 */
fun loadEntityRow(tableName: String?, oid: String?): Map<String, String?>? {
    val eventOid = Event.getSelectedEventOid()
    // Without a selected event, table or oid, this returns null before any query is made.
    if (eventOid.isNullOrEmpty() || tableName.isNullOrEmpty() || oid.isNullOrEmpty()) return null
    val uri = EventContentProvider.buildEntityUri(eventOid, tableName).build()
    // Only the first matching row is read, with every column read as text. A null cursor also
    // gives null.
    return ApplicationDelegate.getContext().contentResolver.query(uri, null, "oid = ?", arrayOf(oid), null)?.use { c ->
        if (c.moveToFirst()) c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } else null
    }
}

/** "name", else "first_name last_name" (people), else null. */
fun Map<String, String?>.displayName(): String? =
    this["name"]?.takeIf { it.isNotBlank() }
        ?: listOfNotNull(this["first_name"], this["last_name"]).joinToString(" ").trim().ifEmpty { null }
