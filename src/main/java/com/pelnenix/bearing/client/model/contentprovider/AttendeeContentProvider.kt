package com.pelnenix.bearing.client.model.contentprovider

import android.database.Cursor
import android.net.Uri
import com.pelnenix.bearing.client.util.db.ReadOnlyContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager

/** Read-only queries of one table of the selected event's database (the last URI segment), aliased "a". */
class AttendeeContentProvider : ReadOnlyContentProvider() {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        // A URI without a path segment gives no cursor.
        val table = uri.lastPathSegment ?: return null
        val db = StorageManager.getInstance().writableDatabase ?: return null
        // Alias a lets getProjection name columns as a.column. The cursor is tied to the query
        // URI, so it is notified of changes there.
        return db.sqLiteQueryBuilder.apply { tables = "$table a" }
            .query(projection, selection, selectionArgs, null, null, sortOrder)
            .apply { setNotificationUri(context!!.contentResolver, uri) }
    }

    companion object {
        const val AUTHORITY = "com.pelnenix.bearing.attendees"

        @JvmStatic
        fun getUri(table: String): Uri = Uri.parse("content://$AUTHORITY/$table")

        /** The columns read from the aliased table under their own names. */
        @JvmStatic
        fun getProjection(columns: Array<String>): Array<String> = columns.map { "a.$it AS $it" }.toTypedArray()
    }
}
