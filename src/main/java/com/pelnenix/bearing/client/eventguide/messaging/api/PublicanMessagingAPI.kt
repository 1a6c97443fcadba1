/*
 * Talks to the server's V3 messaging endpoints over HTTP to fetch the device's subscriptions, open
 * a channel between users, block or unblock a user in a channel, and file a carbon copy of a sent
 * message. Each public method builds its URL with CompassUriBuilder and sends a JSON body or query
 * parameter built from its arguments and, for most calls, the device id from PreferencesHelper. It
 * then waits on CompassHttpClient for the result. Only HTTP 200 counts as success; any other
 * outcome is logged with CCLogger and turned into null or false. The instance holds no state, so
 * one object can serve any number of calls.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api

import androidx.annotation.WorkerThread
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection

class PublicanMessagingAPI : MessagingAPI {
    companion object {
        private val TAG: String = PublicanMessagingAPI::class.java.simpleName
    }

    /**
     * Returns null in three cases: when offline (not logged), when the status isn't 200, or when a
     * 200 response isn't a JsonHttpResult with a body. Only the last two are logged.
     */
    override fun getSubscriptions(): MessagingSubscriptions? {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return null
        }

        val url: String = buildRequestSubscriptionsUrl()
        val result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse()
        if (result.statusCode != HttpURLConnection.HTTP_OK) { // Not success
            CCLogger.error(
                TAG, "getSubscriptions", "Failed to request subscriptions, status = "
                        + result.statusCode
            )
        } else if (result is JsonHttpResult && result.json != null) {
            return MessagingSubscriptions(result.json!!)
        } else {
            CCLogger.warn(TAG, "getSubscriptions", "Failed to request subscriptions, result = $result")
        }

        return null
    }

    /**
     * Meant to run off the main thread because it waits for the HTTP result; SubPnCallback calls
     * it inside Dispatchers.IO.
     */
    @WorkerThread
    override fun requestChannel(userOids: List<String>): MessagingChannel? {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return null
        }

        // A single empty oid rejects the whole request before any network call. An empty list
        // passes this check and is sent as an empty user_oids array.
        val invalidOid = userOids.any { userOid -> userOid.isEmpty() }
        if (invalidOid) {
            CCLogger.error(TAG, "requestChannel", "User oid must not be null or empty")
            return null
        }

        val url: String = buildRequestChannelUrl()
        // The PUT body has the form {"user_oids":["a","b"],"device_id":...}.
        val postObject: JSONObject = try {
            JSONObject().apply {
                put("user_oids", JSONArray(userOids))
                put("device_id", PreferencesHelper.getDeviceId())
            }
        } catch (e: JSONException) {
            CCLogger.error(TAG, "requestChannel", "Failed to request channel. Unable to post user oids.", e)
            return null
        }
        val result = CompassHttpClient.getInstance().put(url, postObject, null).waitForResponse()
        if (result.statusCode != HttpURLConnection.HTTP_OK) { // Not success
            CCLogger.error(
                TAG, "requestChannel", "Failed to request channel, status = "
                        + result.statusCode
            )
        } else if (result is JsonHttpResult && result.json != null) {
            return MessagingChannel(result.json!!)
        } else if (result is ErrorHttpResult) {
            CCLogger.warn(TAG, "requestChannel", "Failed to request channel, result = $result")
        }

        // Reached on every failure path. It is also reached on a 200 result that is neither a JSON
        // body nor an ErrorHttpResult, and that case is not logged.
        return null
    }

    /**
     * Sets (on = true) or clears (on = false) a block of userOid within channelOid. Unlike
     * getSubscriptions and requestChannel, it does not check network availability first.
     */
    override fun block(channelOid: String, userOid: String, on: Boolean): Boolean {
        val url: String = buildBlockUrl()
        val postObject: JSONObject = try {
            JSONObject().apply {
                put("channel_oid", channelOid)
                put("user_oid", userOid)
                put("block", on)
                put("device_id", PreferencesHelper.getDeviceId())
            }
        } catch (e: JSONException) {
            CCLogger.error(TAG, "block", "Failed to block user = $userOid for channelOid = $channelOid", e)
            return false
        }
        val result = CompassHttpClient.getInstance().put(url, postObject, null).waitForResponse()
        // An ErrorHttpResult counts as failure even when the status reads 200.
        if (result.statusCode != HttpURLConnection.HTTP_OK || result is ErrorHttpResult) {
            CCLogger.error(
                TAG, "block", "Failed to block user = " + userOid + " for channelOid = " +
                        channelOid + ", status = " + result.statusCode
            )
            return false
        }

        return true
    }

    /**
     * Posts a copy of one sent message to the server. sendDate is passed through as given, so its
     * format is whatever the caller supplies.
     */
    override fun carbonCopy(
        text: String,
        senderOid: String,
        senderName: String,
        receiverOid: String,
        receiverName: String,
        sendDate: String
    ): Boolean {
        val url: String = buildCarbonCopyUrl()
        val postObject: JSONObject = try {
            JSONObject().apply {
                put("text", text)
                put("sender_oid", senderOid)
                put("sender_name", senderName)
                put("receiver_oid", receiverOid)
                put("receiver_name", receiverName)
                put("send_date", sendDate)
            }
        } catch (e: JSONException) {
            CCLogger.error(TAG, "carbonCopy", "Failed to carbon copy message", e)
            return false
        }
        // Uses POST rather than the PUT of the other write calls. Success depends on the status
        // alone, and the response body is not read.
        val result = CompassHttpClient.getInstance().post(url, postObject, null).waitForResponse()
        if (result.statusCode != HttpURLConnection.HTTP_OK) {
            CCLogger.error(TAG, "carbonCopy", "Failed to carbon copy message, status = " + result.statusCode)
            return false
        }
        return true
    }

    private fun buildRequestChannelUrl(): String {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_CHANNELS).toString()
    }

    /**
     * Only this request carries device_id as a query parameter, since it is a GET. requestChannel
     * and block put it in the JSON body, and carbonCopy does not send it.
     */
    private fun buildRequestSubscriptionsUrl(): String {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_SUBSCRIPTIONS).apply {
            appendQueryParameter("device_id", PreferencesHelper.getDeviceId())
        }.toString()
    }

    private fun buildBlockUrl(): String {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_BLOCK).toString()
    }

    private fun buildCarbonCopyUrl(): String {
        return CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_CARBON_COPY).toString()
    }
}
