package com.pelnenix.bearing.client.account

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/**
 * Takes nx:// links in from outside the app, such as the login page's redirect: keeps the login answer that
 * the link carries, then shows the link's screen, or opens the downloaded event signed in to when another one
 * is selected. A login to an event not downloaded yet goes back to where it started (the directory).
 */
class LoginLinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data ?: Uri.parse("nx://guide")
        val eventOid = AuthenticationHelper.keepLoginAnswer(uri)
        when {
            // Covers a failed login, an app-level login and a login to the selected event. In each
            // case the link's own screen opens, without the answer.
            eventOid.isNullOrEmpty() || eventOid == Event.getSelectedEventOid() ->
                startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(this, AuthenticationHelper.withoutLoginAnswer(uri)))
            // When another event is already downloaded, it is opened instead of the link's screen.
            SyncObject.findFirstByOid(Event::class.java, eventOid) != null ->
                startActivity(EventOpeningActivity.buildEventOpeningIntent(this, eventOid, "", null))
        }
        // Finishes in every case. With neither branch taken, nothing new is shown.
        finish()
    }
}
