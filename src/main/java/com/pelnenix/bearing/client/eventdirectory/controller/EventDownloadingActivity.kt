/*
 * Builds a progress view in code, reads the download request from the intent and runs the download
 * through work. An exception counts as failure and is logged; on failure the user sees a toast,
 * and on success the downloaded event is opened. Either way the activity finishes on the UI
 * thread, and without a request it finishes at once.
 */
package com.pelnenix.bearing.client.eventdirectory.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloader
import com.pelnenix.util.CCLogger
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.work

/**
 * Shows progress while the event of the request is downloaded, then opens it; on failure it tells
 * the user and closes.
 */
class EventDownloadingActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = resources.getDimensionPixelSize(R.dimen.content_padding)
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(this@EventDownloadingActivity))
            addView(TextView(this@EventDownloadingActivity).apply { setText(R.string.event_downloading) })
        })
        // finish returns Unit, so onCreate returns right after closing when the request extra is
        // missing.
        val request = intent.getParcelableExtra<EventDownloadRequest>(EXTRA_REQUEST) ?: return finish()
        work("downloadEvent") {
            // An exception becomes null, so failure and success are handled together in the single
            // UI block below.
            val event = try {
                EventDownloader.download(request)
            } catch (e: Exception) {
                CCLogger.error("EventDownloadingActivity", "download", "event download failed", e)
                null
            }
            // The toast and startActivity run on the main thread; runOnUiThread runs the block at
            // once if already there, and posts it otherwise.
            runOnUiThread {
                if (event == null) {
                    Toast.makeText(this@EventDownloadingActivity, R.string.event_download_failed, Toast.LENGTH_LONG).show()
                } else {
                    // A missing event name is passed on as an empty string.
                    startActivity(EventOpeningActivity.buildEventOpeningIntent(this@EventDownloadingActivity, event.oid, event.name.orEmpty(), null))
                }
                // Finishing in both branches keeps this progress screen out of the back stack.
                finish()
            }
        }
    }

    companion object {
        const val EXTRA_REQUEST = "downloadRequest"
        const val EXTRA_METRIC_CONTEXT = "metricContext"

        @JvmStatic
        fun buildEventDownloadingIntent(context: Context, request: EventDownloadRequest, metricContext: TrackedParameterContext?): Intent =
            Intent(context, EventDownloadingActivity::class.java)
                .putExtra(EXTRA_REQUEST, request)
                .putExtra(EXTRA_METRIC_CONTEXT, metricContext)
    }
}
