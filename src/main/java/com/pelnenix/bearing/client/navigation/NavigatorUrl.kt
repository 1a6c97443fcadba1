package com.pelnenix.bearing.client.navigation

import android.net.Uri
import com.pelnenix.bearing.R

object NavigatorUrl {
    /** Schedule links (nx://activities, nx://mySchedule) open on the schedule tab of the event guide. */
    @JvmStatic
    fun interceptScheduleRelatedUrl(url: String): String {
        val uri = Uri.parse(url)
        // A tab parameter already present is kept; otherwise the schedule tab id is appended.
        return if (uri.host in setOf<String?>("activities", "mySchedule") && uri.getQueryParameter("tab") == null)
            uri.buildUpon().appendQueryParameter("tab", R.id.schedule_tab.toString()).build().toString()
        else url
    }
}
