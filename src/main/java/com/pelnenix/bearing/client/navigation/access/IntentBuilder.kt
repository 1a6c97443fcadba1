package com.pelnenix.bearing.client.navigation.access

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity
import com.pelnenix.bearing.client.eventguide.gallery.GalleryActivity
import com.pelnenix.bearing.client.navigation.NavigationType

/**
 * nx:// link -> intent of the screen showing it, the link being the intent's data: detail and
 * gallery have their own activities; guide, home, activities, mySchedule, me, more, contacts,
 * contactExport, customList, myNotes, note and the rest are screens of EventGuideController.
 * Any other link, web or not (mailto:, tel:), becomes an ACTION_VIEW intent.
 */
class IntentBuilder {
    fun buildBaseActivityIntentFromNxUrl(context: Context, url: String): Intent {
        val uri = Uri.parse(url)
        val intent = when {
            NavigationType.of(url) != NavigationType.NX -> Intent(Intent.ACTION_VIEW, uri)
            uri.host == "detail" -> Intent(context, DetailActivity::class.java)
            uri.host == "gallery" -> Intent(context, GalleryActivity::class.java)
            else -> Intent(context, EventGuideController::class.java)
        }
        // Every branch, ACTION_VIEW included, carries the whole link as its data.
        intent.data = uri
        // A context that is not an Activity (the application context, as push notifications use)
        // may only start activities into a new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }
}
