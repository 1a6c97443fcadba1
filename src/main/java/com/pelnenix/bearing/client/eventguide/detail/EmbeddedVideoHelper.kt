/*
 * Shows an embedded video block and, on the main thread, either reveals an offline placeholder or
 * sets up a WebView and loads the video URL into it. When online, the WebView gets a
 * VideoWebViewClient bound to the progress bar and a VideoWebChromeClient bound to the layout. It
 * also turns on JavaScript, zoom controls and overview mode, and each touch release on it logs an
 * analytics event with the table name and oid.
 */
package com.pelnenix.bearing.client.eventguide.detail

import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.view.StyledConstraintLayout
import com.cvent.oss.android.util.ThreadUtil

import java.lang.ref.WeakReference

object EmbeddedVideoHelper {

    @JvmStatic
    fun setupEmbeddedVideo(
        videoUrl: String,
        embeddedVideoLayout: StyledConstraintLayout?,
        embeddedVideoProgress: ProgressBar?,
        embeddedVideo: WebView?,
        embeddedVideoOffline: LinearLayout?,
        tableName: String,
        oid: String
    ) {
        // Weak references keep the posted block from holding the views alive, and any view already
        // collected when the block runs is skipped by the null-safe calls.
        val weakVideoLayout = WeakReference(embeddedVideoLayout)
        val weakVideoProgress = WeakReference(embeddedVideoProgress)
        val weakEmbeddedVideo = WeakReference(embeddedVideo)
        val weakEmbeddedVideoOffline = WeakReference(embeddedVideoOffline)

        ThreadUtil.runOnMainThread {
            weakVideoLayout.get()?.visibility = View.VISIBLE
            // Connectivity is checked when the block runs on the main thread, not when this method
            // is called.
            if (!NetworkAvailabilityCheck.isOnline()) {
                weakEmbeddedVideoOffline.get()?.visibility = View.VISIBLE
                weakEmbeddedVideo.get()?.visibility = View.INVISIBLE
            } else {
                weakEmbeddedVideo.get()?.webViewClient = VideoWebViewClient(weakVideoProgress)
                weakEmbeddedVideo.get()?.webChromeClient = VideoWebChromeClient(weakVideoLayout)
                val settings = weakEmbeddedVideo.get()?.settings
                settings?.javaScriptEnabled = true
                settings?.builtInZoomControls = true
                settings?.loadWithOverviewMode = true
                weakEmbeddedVideo.get()?.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
                        // Only ACTION_UP logs, so one gesture gives one analytics event rather
                        // than one per move event.
                        if (motionEvent != null && motionEvent.action == MotionEvent.ACTION_UP) {
                            AnalyticsEngine.logEmbeddedVideoMetrics(
                                TrackedParameterContext.ACTION_CONTEXT_DETAIL,
                                tableName,
                                oid
                            )
                        }
                        view?.performClick()
                        // Returning false leaves the event unconsumed, so the WebView still gets
                        // the touch for its own handling.
                        return false
                    }
                })
                weakEmbeddedVideo.get()?.loadUrl(videoUrl)
            }
        }
    }
}
