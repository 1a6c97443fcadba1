/*
 * Refreshes the currently selected event from the server and reports completion to an optional
 * Messenger. sync picks a path: with no selected event it sends the done message at once; a
 * preview event gets a permission check and a preview query carrying the user's app access token;
 * any other event uses the plain timeline URL. updateEvent runs the request inside work, saves the
 * returned event and a hidden-events flag, and notifies observers when the selected event changed.
 * The interrupt flag is shared with the task's creator, and once it is set, sync throws
 * InterruptedException after dispatching.
 */
package com.pelnenix.bearing.client.eventguide.sync.eventsync

import android.os.Messenger

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.AppSetting
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.OpenedEvent
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.work

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException

/**
 * Synchronizes with the server.
 */
class EventSync(
    private val interrupt: AtomicBoolean
) : ISyncTask {

    /**
     * Kept so updateEvent, running inside work, can reply to the caller of the latest sync; each
     * sync call overwrites it.
     */
    private var replyTo: Messenger? = null

    @Throws(InterruptedException::class)
    override fun sync() {
        sync(null)
    }

    @Throws(InterruptedException::class)
    override fun sync(replyTo: Messenger?) {
        this.replyTo = replyTo
        val event = Event.getSelectedEvent()

        when {
            // Nothing is selected, so there is nothing to fetch and the caller is told done right
            // away.
            event == null -> SyncTaskHelper.sendDoneMessage(this, replyTo)
            event.isPreview -> syncPreviewEvent(event)
            else -> syncEvent(event)
        }

        // Checked after the branch runs, so an interrupt raised before or during dispatch reaches
        // the caller as InterruptedException.
        checkInterrupt()
    }

    override fun interrupt() {
        interrupt.set(true)
    }

    /**
     * For an event with oid abc, this yields the v3 fetch URL plus /abc?timeframe=timeline; the
     * preview path then adds preview=preview.
     */
    private fun getEventSyncUrlBuilder(event: Event): CompassUriBuilder {
        val urlBuilder = CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL)
        urlBuilder.appendPath(event.oid)
        urlBuilder.appendQueryParameter("timeframe", "timeline")
        return urlBuilder
    }

    private fun syncPreviewEvent(event: Event) {
        // Users without preview rights still get a done message, so a waiting caller is not left
        // hanging.
        if (!User.getInstance().canPreviewEvents()) {
            SyncTaskHelper.sendDoneMessage(this, replyTo)
            return
        }
        val urlBuilder = getEventSyncUrlBuilder(event)
        urlBuilder.appendQueryParameter("preview", "preview")
        val url = urlBuilder.toString()
        // Preview results keep their flag under their own setting key and send the user's token
        // instead of the default one.
        updateEvent(url, "has_hidden_events_in_preview", User.getInstance().getAppAccessTokenInfo()?.getAccessToken())
    }

    private fun syncEvent(event: Event) {
        val url = getEventSyncUrlBuilder(event).toString()
        updateEvent(url, "has_hidden_events_in_public")
    }

    private fun updateEvent(url: String, appSettingKey: String, alternateAccessToken: String? = null) {
        work("updateEvent") {

            val request = CompassHttpClient.getInstance().get(url, null, null)

            // add new access token if there is one
            alternateAccessToken?.let {
                // If the request has no header map, the token is not added.
                request.headers()?.put("Access-Token", it)
            }

            // Result types other than these two are not logged, but the done message below is
            // still sent.
            when (val httpResult = request.waitForResponse()) {
                is JsonHttpResult -> {
                    try {
                        // The raw event JSON is stored as an OpenedEvent before parsing; a missing
                        // "event" object throws JSONException, which the catch below logs.
                        val event = httpResult.json
                            ?.getJSONObject("event")
                            .also { OpenedEvent(it).save() }
                            .let(Event::fromJSON)
                            .also { it.updatedBy = "S" } // Event updated by server

                        AppSetting.saveSettingValueForName(
                            httpResult.json?.optString("has_hidden_events"),
                            appSettingKey)

                        // The event is saved and observers are notified only when
                        // updateSelectedEvent reports a change.
                        if (Event.updateSelectedEvent(event)) {
                            event.save()
                            val contentUri = AppContentProvider.getEventUri(event)
                            ApplicationDelegate.getContext().contentResolver.notifyChange(contentUri, null)
                        }
                    } catch (jsonException: JSONException) {
                        CCLogger.error(TAG, "updateEvent",
                                       "Error converting json to event object - $httpResult",
                                       jsonException)
                    }
                }
                is ErrorHttpResult -> {
                    CCLogger.error(TAG, "updateEvent",
                                   "Authentication failure updating headers for access token",
                                   httpResult.error?.exception)
                }
            }

            // Reached after every result branch, so each update sends one done message even after
            // an error.
            SyncTaskHelper.sendDoneMessage(this@EventSync, replyTo)
        }
    }

    /**
     * Checks to see if the sync should be aborted, throw an InterruptedException if it should
     */
    @Throws(InterruptedException::class)
    fun checkInterrupt() {
        if (interrupt.get()) {
            throw InterruptedException()
        }
    }

    companion object {
        private val TAG = EventSync::class.java.simpleName
    }
}
