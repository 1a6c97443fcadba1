/*
 * Registers the device's push token with the backend and turns pushed event messages into system
 * notifications. onTokenRefreshed asks the PushProvider for a token, and register posts it with
 * the selected event's oid. register then stores the returned apid and a registrationComplete
 * flag, and only after that calls startListening. onPushReceived shows each message through
 * showNotification, which records the last shown oid in the default shared preferences so
 * PushNotificationRecoveryManager can tell whether the newest stored message was ever shown.
 */
package com.pelnenix.bearing.client.notifications.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.AppSetting
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.notifications.NotificationSync
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.coroutines.work
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/** The event whose messages the device receives: the selected one. */
class EventPushSubscription {
    /**
     * Read on every access, so a change of the selected event is picked up by the next
     * registration or push.
     */
    val eventOid: String?
        get() = Event.getSelectedEventOid()
}

/**
 * Registers the push token with the backend, which answers the device endpoint id ("apid"), and
 * shows pushed event messages as system notifications.
 */
class PushNotificationManager(private val provider: PushProvider, private val subscription: EventPushSubscription) {

    fun onTokenRefreshed() {
        // Nothing is requested while push is off; the token callback runs register inside work
        // because register waits for the HTTP response.
        if (provider.isPushEnabled()) provider.register { token -> work("registerPush") { register(token) } }
    }

    private fun register(token: String) {
        // With no selected event the oid is null, and org.json's put with a null value removes the
        // key, so the body then has no event_oid.
        val body = JSONObject().put("token", token).put("platform", "android").put("event_oid", subscription.eventOid)
        val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_REGISTRATION_URL).toString()
        val apid = (CompassHttpClient.getInstance().post(url, body, null).waitForResponse() as? JsonHttpResult)?.json?.optString("apid")
        // A missing, non-JSON or empty answer stops here: neither the apid nor
        // registrationComplete is written, and listening does not start.
        if (apid.isNullOrEmpty()) return
        AppSetting.saveSettingValueForName(apid, "apid")
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit().putBoolean("registrationComplete", true).apply()
        provider.startListening()
    }

    /** Shows the message; one for the selected event also starts a notification sync to store it. */
    fun onPushReceived(data: Bundle) {
        showNotification(data.getString("oid"), data.getString("message"), data.getString("nx"))
        if (data.getString("event_oid") == subscription.eventOid) NotificationSync(AtomicBoolean()).sync()
    }

    companion object {
        private const val CHANNEL = "event_messages"
        private const val LAST_SHOWN = "lastShownPushOid"

        @JvmStatic
        fun lastShownOid(context: Context): String? = PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_SHOWN, null)

        /** Posts a system notification that opens the nx:// link (or the app). */
        @JvmStatic
        fun showNotification(oid: String?, message: String?, nxUrl: String?) {
            // An empty message posts nothing and leaves the last shown oid unchanged.
            if (message.isNullOrEmpty()) return
            val context = ApplicationDelegate.getContext()
            if (Build.VERSION.SDK_INT >= 26) {
                context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel(CHANNEL, context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
            }
            val intent = nxUrl?.takeIf { it.isNotEmpty() }?.let { IntentBuilder().buildBaseActivityIntentFromNxUrl(context, it) }
                ?: context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
            // The oid's hash is both the request code and the notification id, so a repeated oid
            // replaces its earlier notification and intent; a null oid hashes to 0.
            val pending = PendingIntent.getActivity(context, oid.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentText(message)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build()
            try {
                NotificationManagerCompat.from(context).notify(oid.hashCode(), notification)
            } catch (e: SecurityException) {
                return // notifications not permitted
            }
            // Written only after notify succeeded, so a blocked notification is not counted as
            // shown.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LAST_SHOWN, oid).apply()
        }
    }
}
