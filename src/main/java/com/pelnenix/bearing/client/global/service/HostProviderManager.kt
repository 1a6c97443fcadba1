package com.pelnenix.bearing.client.global.service

import android.preference.PreferenceManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate

/**
 * Backend base URL, first found of: default-preferences value "backend_base_url_<dataCenter>"
 * (inside [usingDataCenter]), system property "bearing.backendUrl", default-preferences value
 * "backend_base_url", string resource backend_base_url.
 */
object HostProviderManager {
    const val PREF_BASE_URL = "backend_base_url"
    const val PROPERTY_BASE_URL = "bearing.backendUrl"
    /**
     * Per thread, so a data center chosen on one thread does not change the URLs built on another.
     */
    private val dataCenter = ThreadLocal<String?>()

    @JvmStatic
    @Suppress("DEPRECATION")
    fun baseUrl(): String {
        val context = ApplicationDelegate.getContext()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The order matters: the data-center value wins, then the system property, the general
        // preference and finally the resource.
        return dataCenter.get()?.let { prefs.getString("${PREF_BASE_URL}_$it", null) }
            ?: System.getProperty(PROPERTY_BASE_URL)
            ?: prefs.getString(PREF_BASE_URL, null)
            ?: context.getString(R.string.backend_base_url)
    }

    /** Runs [block] with the API host of [dataCenter] on this thread. */
    @JvmStatic
    fun <T> usingDataCenter(dataCenter: String?, block: () -> T): T {
        // Restored in finally, so nested calls and exceptions leave the outer choice in place.
        val previous = this.dataCenter.get()
        this.dataCenter.set(dataCenter)
        try {
            return block()
        } finally {
            this.dataCenter.set(previous)
        }
    }
}
