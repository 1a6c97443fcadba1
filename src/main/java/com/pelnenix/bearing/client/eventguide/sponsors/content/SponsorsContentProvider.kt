/*
 * Serves sponsor rows by passing each query on to the organizations entity of the selected event's
 * content provider, so this provider keeps no data of its own. On the way it renames the
 * organizations column name to organization_name. Every write operation throws.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.content

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.EventContentProvider

/** Read-only view of the selected event's sponsoring organizations (oid, organization_name, description, asset_url, featured). */
class SponsorsContentProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // With no selected event there is nowhere to forward the query, so it returns null instead
        // of an empty cursor.
        val event = Event.getSelectedEvent() ?: return null
        // Only the exact column organization_name is rewritten, e.g. ["oid", "organization_name"]
        // becomes ["oid", "name AS organization_name"]. A null projection asks for the five listed
        // columns.
        val columns = projection?.map { if (it == "organization_name") "name AS organization_name" else it }?.toTypedArray()
                ?: arrayOf("oid", "name AS organization_name", "description", "asset_url", "featured")
        // The incoming uri is ignored. Selection, arguments and sort order pass through unchanged,
        // and a null context also yields null.
        return context?.contentResolver?.query(EventContentProvider.buildEntityUri(event, "organizations").build(),
                columns, selection, selectionArgs, sortOrder)
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")

    companion object {
        const val AUTHORITY = "com.pelnenix.bearing.sponsors"

        @JvmStatic
        fun getUri(): Uri = Uri.parse("content://$AUTHORITY/sponsors")
    }
}
