/*
 * Implements PushProvider on top of Firebase. Registration fetches the instance ID asynchronously,
 * listening starts or stops SnsListenerService, and registration state is read from the default
 * shared preferences. With a null context, every method except isPushEnabled does nothing or
 * returns false.
 */
package com.pelnenix.bearing.client.notifications.push.sns

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper
import com.pelnenix.bearing.client.notifications.push.PushProvider
import com.pelnenix.bearing.client.notifications.push.PushTokenCallback
import com.google.firebase.iid.FirebaseInstanceId

class SnsPushProvider(
    private val context: Context?
) : PushProvider {

    override fun register(callback: PushTokenCallback) {
        context?.let {
            // The callback is reached only through snsPushRegisterListener on success, so on
            // failure or with a null context it is never called.
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(
                snsPushRegisterListener(callback))
        }
    }

    override fun startListening() {
        context?.let {
            context.startService(Intent(context, SnsListenerService::class.java))
        }
    }

    override fun stopListening() {
        context?.let {
            context.stopService(Intent(context, SnsListenerService::class.java))
        }
    }

    override fun isRegistered() =
        context?.let {
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("registrationComplete", false)
        } ?: false

    override fun isPushEnabled(): Boolean {
        return NotificationSyncHelper.isPushEnabled()
    }
}
