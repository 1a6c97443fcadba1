package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.database.Cursor
import android.net.Uri
import android.view.View
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.util.getStringOrEmpty

/** A featured sponsor's logo tile; gridColumnSpan is how many grid columns it takes. */
class SponsorViewModel(cursor: Cursor) {
    val oid = cursor.getStringOrEmpty("oid")
    val name = cursor.getStringOrEmpty("organization_name")
    val assetUrl = cursor.getStringOrEmpty("asset_url")
    var gridColumnSpan = 1

    fun navigateToDetailPage(view: View) {
        if (oid.isEmpty()) return
        val uri = Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", "organizations")
                .appendQueryParameter("oid", oid).toString()
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, uri))
    }
}
