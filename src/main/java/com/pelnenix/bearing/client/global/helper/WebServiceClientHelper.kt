/*
 * Gives the backend two values from one lazily made shared instance: the device id kept by
 * PreferencesHelper, and a user agent built from the app's version name and the device's Android
 * release and model.
 */
package com.pelnenix.bearing.client.global.helper

import android.os.Build
import com.pelnenix.bearing.client.ApplicationDelegate

/** Identity of this app and device as sent to the backend. */
class WebServiceClientHelper private constructor() {
    val deviceUdid: String
        get() = PreferencesHelper.getDeviceId()

    fun userAgent(): String {
        val context = ApplicationDelegate.getContext()
        @Suppress("DEPRECATION")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
        // Example: version 4.2 on Android 14 gives Bearing/4.2 (Android 14; model). A missing
        // version name shows as 0.
        return "Bearing/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }

    companion object {
        private val shared by lazy { WebServiceClientHelper() }

        @JvmStatic
        fun getInstance() = shared
    }
}
