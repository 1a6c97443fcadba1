/*
 * Detail screen that hosts DetailFragment through SingleFragmentActivity. For as long as the
 * activity exists, it listens on the local broadcast manager for the rotation toggle.
 * orientationBeforeVideo carries the orientation from the first "on" broadcast to the next "off"
 * one.
 */
package com.pelnenix.bearing.client.eventguide.detail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Detail screen of nx://detail?tableName=…&oid=…. While an embedded video plays full screen
 * (broadcast "com.pelnenix.detail.toggleRotation", extra "keyRotationToggle") the screen may
 * rotate freely; afterwards the former orientation comes back.
 */
class DetailActivity : SingleFragmentActivity() {

    /**
     * Null means there is nothing to restore: either no video went full screen, or the orientation
     * has already been put back.
     */
    private var orientationBeforeVideo: Int? = null

    private val rotationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getBooleanExtra("keyRotationToggle", false)) {
                // Saved only on the first "on", so a second "on" cannot store FULL_USER as the
                // orientation to return to.
                if (orientationBeforeVideo == null) orientationBeforeVideo = requestedOrientation
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            } else {
                // An "off" with no earlier "on" leaves the orientation as it is.
                orientationBeforeVideo?.let { requestedOrientation = it }
                orientationBeforeVideo = null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate and removed in onDestroy, so the receiver also gets broadcasts
        // while the activity is stopped.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(rotationReceiver, IntentFilter("com.pelnenix.detail.toggleRotation"))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rotationReceiver)
        super.onDestroy()
    }

    override fun createFragment() = DetailFragment()
}
