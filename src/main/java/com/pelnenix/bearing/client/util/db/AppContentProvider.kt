/*
 * Serves read-only queries on the app database's events table through content URIs built by
 * getEventsUri and getEventUri.
 */
package com.pelnenix.bearing.client.util.db

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import com.pelnenix.bearing.client.model.Event

/**
 * Content of the app database: content://AUTHORITY/events[/<eventOid>] reads the downloaded events.
 */
class AppContentProvider : ReadOnlyContentProvider() {

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        if (uri.pathSegments.firstOrNull() != "events") return null
        val oid = uri.pathSegments.getOrNull(1)
        // The caller's selection is parenthesized so an OR in it cannot escape the oid filter:
        // selection "a = ? OR b = ?" with oid x gives "(a = ? OR b = ?) AND oid = ?" and args [a,
        // b, x]; with neither, the null where reads all rows.
        val where = listOfNotNull(selection?.takeIf { it.isNotEmpty() }?.let { "($it)" }, oid?.let { "oid = ?" })
        val args = (selectionArgs?.toList().orEmpty() + listOfNotNull(oid)).toTypedArray()
        return StorageManager.getInstance().appDatabase
            .query("events", projection, where.joinToString(" AND ").ifEmpty { null }, args, null, null, sortOrder)
            .apply { setNotificationUri(context!!.contentResolver, uri) }
    }

    companion object {
        const val AUTHORITY = "com.pelnenix.app4ASPJI1Gar.app.provider"

        @JvmStatic
        fun getEventsUri(): Uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("events").build()

        @JvmStatic
        fun getEventUri(event: Event): Uri = getEventsUri().buildUpon().appendPath(event.oid).build()
    }
}
