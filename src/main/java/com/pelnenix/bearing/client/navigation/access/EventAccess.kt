/*
 * Checks an event's short code against the server and turns the answer into a navigation intent.
 * checkEventPassword posts the code on the IO dispatcher, then reports back through the delegate
 * on the caller's coroutine scope. A JSON reply leads either to a login redirect, when the event
 * requires login and the user is not authenticated in it, or to an intent built from the reply's
 * event secret. That intent opens an already downloaded event, or downloads it with the short code
 * and secret added to the directory URL. An error reply goes to the delegate's onError.
 */
package com.pelnenix.bearing.client.navigation.access

import android.content.Context
import android.content.Intent
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checks the validity of the provided password.
 *
 * @param password The password for the event.
 * @param passwordDelegate Receives the progress state and the checking result.
 */
fun checkEventPassword(context: Context, password: String?, lightWeightEvent: LightWeightEvent,
                       isDownloaded: Boolean, coroutineScope: CoroutineScope,
                       passwordDelegate: CheckPasswordDelegate) {

    // Progress starts before the coroutine launches. The stopProgress() call below stops it on
    // every path, so every start has a matching stop.
    passwordDelegate.startProgress()
    coroutineScope.launch {
        // The HTTP result and the login check are computed together off the main thread and
        // returned as a pair.
        val (result, loginRequired) = withContext(Dispatchers.IO) {
            // The URL is built against the host of the event's own data center.
            val checkAccessUrl = HostProviderManager.usingDataCenter(lightWeightEvent.dataCenter) {
                CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECK_EVENT_ACCESS, lightWeightEvent.oid).toString()
            }

            val requestJson = JSONObject().apply {
                put("short_code", password)
            }

            val result = CompassHttpClient.getInstance().post(checkAccessUrl, requestJson, null).waitForResponse()
            // Login is needed only when the event demands it and the user is not yet authenticated
            // in this event.
            val authenticationRequired = lightWeightEvent.isLoginRequired && !User.getInstance().isAuthenticatedInEvent(lightWeightEvent.oid)

            result to authenticationRequired
        }

        passwordDelegate.stopProgress()
        when (result) {
            is JsonHttpResult -> {
                // The login check wins over a successful reply, and the entered code is handed on
                // to the login page.
                if (loginRequired) {
                    // Need to login user first.
                    AuthenticationHelper.redirectToLoginPage(lightWeightEvent.oid, password, null,
                            lightWeightEvent.isLoginRequired)

                } else {
                    // If the reply carries no JSON body, the secret is null.
                    val eventSecret = result.json?.optString("event_secret")
                    // isDownloaded decides between opening the event and downloading it first.
                    val intent: Intent = if (isDownloaded) {
                        openEventIntent(context, lightWeightEvent, eventSecret)
                    } else {
                        downloadEventIntent(context, lightWeightEvent, password, eventSecret, passwordDelegate.getMetricContext())
                    }
                    passwordDelegate.onSuccess(intent)

                }
            }

            is ErrorHttpResult -> {
                passwordDelegate.onError(result)
            }
        }
    }
}

/**
 * Builds the download intent, for example turning ".../api/client/event_directory/x" into
 * ".../api/client/v2/event_directory/x" and then adding event_secret and short_code query
 * parameters.
 */
fun downloadEventIntent(context: Context, lightWeightEvent: LightWeightEvent, shortCode: String?, eventSecret: String?, metricContext: TrackedParameterContext?): Intent {

    // Point the directory url at the v2 event directory endpoint.
    val directoryInfoUrl = lightWeightEvent.directoryInfoUrl.replace("api/client/event_directory",
            "api/client/v2/event_directory")
    val uriBuilder = CompassUriBuilder(directoryInfoUrl)

    // The event secret is only appended when it is present and not empty.
    eventSecret?.ifEmpty { null }?.let { uriBuilder.appendQueryParameter("event_secret", it) }
    // The short code is appended even when it is null, after any secret.
    uriBuilder.appendQueryParameter("short_code", shortCode)
    val builder = EventDownloadRequest.Builder(lightWeightEvent.oid).apply {
        directoryInfoUrl(uriBuilder.toString())
        eventJSON(lightWeightEvent.eventJson)
        taskType(3)
    }

    // The metric context is passed through unchanged to the downloading activity.
    return EventDownloadingActivity.buildEventDownloadingIntent(context, builder.build(), metricContext)
}

/**
 * Builds an intent that opens an already downloaded event by its id and name, passing the secret
 * through unchanged, even when it is empty or null.
 */
fun openEventIntent(context: Context?, lightWeightEvent: LightWeightEvent, eventSecret: String?): Intent {
    return EventOpeningActivity.buildEventOpeningIntent(context, lightWeightEvent.oid, lightWeightEvent.name, eventSecret)
}
