package com.pelnenix.bearing.client.eventguide.detail

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.view.StyledConstraintLayout

import java.lang.ref.WeakReference

/**
 * Handles full-screen video requests from the WebView by adding the player view to the window and
 * broadcasting a rotation toggle.
 */
class VideoWebChromeClient(private val videoLayout: WeakReference<StyledConstraintLayout?>) : WebChromeClient() {

    private var customView: View? = null
    /**
     * One intent is reused; its "keyRotationToggle" extra is overwritten on every show and hide.
     */
    private val intent = Intent("com.pelnenix.detail.toggleRotation")

    /*
    * Implement this Function to catch event when user has tapped on full screen video button
    * To provide support for full screen video in WebView the methods `onShowCustomView` and `onHideCustomView` must be handled.
    * */
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        super.onShowCustomView(view, callback)
        // Only one custom view may be shown at a time; a second request is refused at once through
        // its callback.
        if (customView != null) {
            callback?.onCustomViewHidden()
            return
        }
        view?.keepScreenOn = true
        customView = view
        val wm = view?.context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        val lp = WindowManager.LayoutParams()
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION
        lp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
        // Requests user-rotatable landscape for the full-screen window only.
        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        // The embedded layout is hidden while the player covers the window and shown again on
        // hide.
        videoLayout.get()?.visibility = View.INVISIBLE
        wm?.addView(customView, lp)
        intent.putExtra("keyRotationToggle", true)
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
    }

    /**
     * Implement this Function to catch the event when user has tapped on back button or half-screen button
     * when the video is in full screen
     * */
    override fun onHideCustomView() {
        super.onHideCustomView()
        // Ignores hide calls when nothing is shown, so the view is removed and the broadcast sent
        // only once per show.
        if (customView == null) {
            return
        }
        intent.putExtra("keyRotationToggle", false)
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
        val wm = customView?.context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        wm?.removeView(customView)
        customView = null
        videoLayout.get()?.visibility = View.VISIBLE
    }
}
