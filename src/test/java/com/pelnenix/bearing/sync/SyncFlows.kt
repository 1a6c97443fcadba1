package com.pelnenix.bearing.sync

import android.app.Activity
import android.net.Uri
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.eventguide.sync.SyncService
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A user's way into an event for the sync tests: sign in, download and open it, wait for its sync. */
object SyncFlows {
    const val HARBOR = "ev-harbor"

    /** Signs in and gives the access token. */
    fun signIn(email: String, eventOid: String = HARBOR): String = RestFlows.signIn(eventOid, email).getAccessToken()

    /** Downloads the event from the download screen, follows it into the guide and waits for the sync it starts. */
    fun openEvent(eventOid: String = HARBOR): Activity {
        val app = RuntimeEnvironment.getApplication()
        val request = EventDownloadRequest.Builder(eventOid)
            .directoryInfoUrl(StandIns.backend.baseUrl() + "api/client/v2/event_directory/$eventOid").taskType(3).build()
        var screen = Screen.start(EventDownloadingActivity.buildEventDownloadingIntent(app, request, null))
        // Each round follows whatever activity the last screen started, until the guide is
        // reached; openEvent returns that last screen.
        waitFor { screen = Screen.followStartedActivities(screen); screen is BaseDrawerOrBottomNavActivity }
        awaitSync()
        return screen
    }

    fun awaitSync() = waitFor { !SyncService.isRunning() }

    fun waitFor(condition: () -> Boolean) {
        // Gives up after 30 seconds without failing, so callers must assert the outcome
        // themselves. The do-while settles at least once even when the condition already holds.
        val end = System.currentTimeMillis() + 30_000
        do Screen.settle(300) while (!condition() && System.currentTimeMillis() < end)
        Screen.settle()
    }

    fun notified(uri: Uri) =
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).notifiedUris.any { it.uri == uri }

    fun call(method: String, path: String, accessToken: String?): String {
        val c = URL(StandIns.backend.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        accessToken?.let { c.setRequestProperty("Access-Token", it) }
        // An error status makes inputStream throw, so a failed call fails the test instead of
        // returning an error body.
        return c.inputStream.bufferedReader().readText()
    }
}
