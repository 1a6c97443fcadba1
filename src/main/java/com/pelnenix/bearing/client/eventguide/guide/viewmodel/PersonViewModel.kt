/*
 * Base for person cards: holds display fields that default to empty strings and opens a generic
 * detail page for the person's table row.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.net.Uri
import android.view.View

import androidx.annotation.StringRes

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

abstract class PersonViewModel {
    var oid = ""
    var tableName = ""
    var imageUrl = ""
    var firstName = ""
    var lastName = ""
    var displayName = ""
    var title = ""
    var organization = ""
    var description = ""

    open fun navigateToDetailPage(view: View) {
        if (oid.isNotEmpty() && tableName.isNotEmpty()) {
            val uri = Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", tableName)
                .appendQueryParameter("oid", oid).toString()
            val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(
                view.context,
                uri
            )
            view.context.startActivity(intent)
        }
    }

    /**
     * Reads resources through the application context, so no view is needed.
     */
    fun getString(@StringRes resId: Int): String {
        return ApplicationDelegate.getContext().getString(resId)
    }
}
