package com.pelnenix.bearing.client.notifications.push

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.EventNotification

/** Shows the newest stored message when its push never reached the device. */
class PushNotificationRecoveryManager {
    fun checkForMissingPushNotifications(latest: EventNotification?) {
        // With no stored message, or one without an oid, there is nothing to recover.
        val oid = latest?.oid ?: return
        // Showing records the oid as last shown, so each stored message is recovered at most once,
        // unless showNotification stops before posting it.
        if (oid != PushNotificationManager.lastShownOid(ApplicationDelegate.getContext())) {
            PushNotificationManager.showNotification(oid, latest.getAsString("message"), latest.getAsString("url"))
        }
    }
}
