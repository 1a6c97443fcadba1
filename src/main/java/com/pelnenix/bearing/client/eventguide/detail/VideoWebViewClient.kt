/*
 * Shows a progress bar while a page loads in the WebView and hides it when loading finishes or
 * fails. The bar is held weakly, so these calls do nothing once it has been collected.
 */
package com.pelnenix.bearing.client.eventguide.detail

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import java.lang.ref.WeakReference

class VideoWebViewClient(private val progressBar: WeakReference<ProgressBar?>): WebViewClient() {
    /**
     * Returning false lets the WebView itself load every URL it navigates to.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        progressBar.get()?.visibility =  View.VISIBLE
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        progressBar.get()?.visibility =  View.GONE
        super.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        progressBar.get()?.visibility =  View.GONE
        super.onReceivedError(view, request, error)
    }
}
