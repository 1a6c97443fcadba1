package com.pelnenix.bearing.client

import android.preference.PreferenceManager
import com.pelnenix.bearing.R

/** App feature flags: R.array.enabled_features, each overridable by the default-preferences boolean "feature_<name>". */
object ApplicationSettings {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isFeatureEnabled(name: String): Boolean {
        val context = ApplicationDelegate.getContext()
        val default = context.resources.getStringArray(R.array.enabled_features).contains(name)
        // An explicit preference wins, otherwise the array decides. For example, the flag
        // core_analytics_integration reads "feature_core_analytics_integration".
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("feature_$name", default)
    }
}

/** Whether the client flag named by this string is on. */
val String.enabled: Boolean
    get() = ApplicationSettings.isFeatureEnabled(this)
