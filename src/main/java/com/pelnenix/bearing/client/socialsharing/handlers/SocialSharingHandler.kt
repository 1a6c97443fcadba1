package com.pelnenix.bearing.client.socialsharing.handlers

import android.net.Uri
import android.widget.Toast
import com.cvent.oss.android.util.ThreadUtil
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.detail.displayName
import com.pelnenix.bearing.client.eventguide.detail.loadEntityRow
import com.pelnenix.bearing.client.model.CompassItem

/** Helpers for shared items (notes, posts): offline notice, note links and attached-item names. */
object SocialSharingHandler {

    /** Tells the user the item is saved on the device and goes to the server once online. */
    fun showOfflineToast(item: CompassItem) {
        // shareType is compared with the enum name. Every value other than NOTE, null included,
        // gets the post text.
        val text = if (item.shareType == CompassItem.ShareType.NOTE.name) R.string.social_sharing_offline_note
            else R.string.social_sharing_offline_post
        // The toast is posted on the main thread, so callers may be on any thread.
        ThreadUtil.runOnMainThread {
            Toast.makeText(ApplicationDelegate.getContext(), text, Toast.LENGTH_LONG).show()
        }
    }

    /** nx://note?oid=… for the note screen, or null without an oid. */
    fun getNxUrlForNote(oid: String?): String? =
        if (oid.isNullOrEmpty()) null
        else Uri.parse("nx://note").buildUpon().appendQueryParameter("oid", oid).build().toString()

    /** Name of the session, person, sponsor, … that a shared item is attached to. */
    fun getSharedItemName(tableName: String?, oid: String?): String? = loadEntityRow(tableName, oid)?.displayName()
}
