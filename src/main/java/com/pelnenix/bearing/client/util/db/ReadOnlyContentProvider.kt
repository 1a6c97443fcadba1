package com.pelnenix.bearing.client.util.db

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri

/** A provider that only answers queries: it has no MIME types and writes nothing. */
abstract class ReadOnlyContentProvider : ContentProvider() {
    /**
     * There is nothing to set up, so creation always succeeds.
     */
    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    /**
     * Inserts write nothing and return null. Deletes and updates report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
