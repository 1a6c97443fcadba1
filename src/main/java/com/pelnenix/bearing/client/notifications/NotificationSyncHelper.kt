package com.pelnenix.bearing.client.notifications

import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import com.android.volley.toolbox.RequestFuture
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import java.util.concurrent.TimeUnit

/** URLs and switches of the event notifications (messages pushed to the device). */
object NotificationSyncHelper {

    /** The notifications of an entity for a device endpoint: .../notifications/<endpoint>/<type>/<oid>. */
    @JvmStatic
    fun buildSubscribeNotificationUri(endpoint: String, entityOid: String, entityType: String): Uri.Builder =
        CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTIFICATIONS_URL).build().buildUpon()
            .appendPath(endpoint).appendPath(entityType).appendPath(entityOid)

    /** Push is on while the user lets the app post notifications. */
    @JvmStatic
    fun isPushEnabled(): Boolean = NotificationManagerCompat.from(ApplicationDelegate.getContext()).areNotificationsEnabled()
}

/** Blocks until the string request answers, at most 30 seconds. */
fun RequestFuture<String>.awaitStringRequest(): String = get(30, TimeUnit.SECONDS)
