/*
 * Checks whether the active network is connected; isOnline runs the same check.
 */
package com.pelnenix.bearing.net

import android.content.Context
import android.net.ConnectivityManager
import com.pelnenix.bearing.client.ApplicationDelegate

/** Whether the device has a connected network. */
object NetworkAvailabilityCheck {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        val manager = ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // False when the connectivity service is missing or there is no active network.
        return manager?.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isOnline() = isNetworkAvailable()
}
