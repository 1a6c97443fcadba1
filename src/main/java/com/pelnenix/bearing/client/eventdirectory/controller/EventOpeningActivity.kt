package com.pelnenix.bearing.client.eventdirectory.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.pelnenix.bearing.client.account.CheckAccessTokenExpiry
import com.pelnenix.bearing.client.eventguide.sync.SyncService
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider

/**
 * Selects a downloaded event, starts its sync and push registration and opens its guide.
 */
class EventOpeningActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An oid with no local Event row gives null, and the activity then finishes without
        // opening anything.
        val event = SyncObject.findFirstByOid(Event::class.java, intent.getStringExtra(EXTRA_EVENT_OID))
        if (event != null) {
            // The calls below take no event argument, so the selection is set before any of them.
            Event.setSelectedEvent(event)
            CheckAccessTokenExpiry.checkWhileOnline()
            SyncService.start()
            PushNotificationManager(SnsPushProvider(this), EventPushSubscription()).onTokenRefreshed()
            startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(this, "nx://guide"))
        }
        finish()
    }

    companion object {
        /**
         * Key shared by buildEventOpeningIntent, which writes it, and onCreate, which reads it.
         */
        const val EXTRA_EVENT_OID = "eventOid"

        /** Opens the downloaded event [eventOid]; its name and secret are in its database already. */
        @JvmStatic
        fun buildEventOpeningIntent(context: Context?, eventOid: String, eventName: String, eventSecret: String?): Intent =
            Intent(context, EventOpeningActivity::class.java).putExtra(EXTRA_EVENT_OID, eventOid)
    }
}
