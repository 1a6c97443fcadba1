/*
 * Relays Firebase Cloud Messaging callbacks to a PushNotificationManager. Each callback builds a
 * new manager from an SnsPushProvider and an EventPushSubscription, so nothing is kept between
 * calls. Token refreshes pass straight through; an incoming message first has its data map
 * narrowed to a Bundle.
 */
package com.pelnenix.bearing.client.notifications.push.sns

import android.os.Bundle
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SnsListenerService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val pushNotificationManager = PushNotificationManager(
            SnsPushProvider(ApplicationDelegate.getContext()), EventPushSubscription())

        pushNotificationManager.onTokenRefreshed()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val pushNotificationManager = PushNotificationManager(
            SnsPushProvider(ApplicationDelegate.getContext()), EventPushSubscription())
        pushNotificationManager.onPushReceived(getDataBundle(remoteMessage.data))
    }

    /**
     * Only these four keys are copied, and a key missing from the data map is still put, with a
     * null value.
     */
    fun getDataBundle(data: Map<String, String>) = Bundle().apply {
        putString("event_oid", data["event_oid"])
        putString("message", data["message"])
        putString("oid", data["oid"])
        putString("nx", data["nx"])
    }
}
