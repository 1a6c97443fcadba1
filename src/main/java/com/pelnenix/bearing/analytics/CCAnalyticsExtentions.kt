package com.pelnenix.bearing.analytics

import com.cvent.analytics.CoreAnalytics
import com.cvent.analytics.CoreAnalyticsFact
import com.pelnenix.bearing.client.ApplicationSettings

object CCAnalyticsExtentions {
    /** Builds and sends the fact only while the core analytics integration is switched on. */
    @JvmStatic
    fun trackFact(factory: () -> CoreAnalyticsFact) {
        // The flag is read on every call, so a changed preference applies from the next fact.
        if (ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
            CoreAnalytics.track(factory())
        }
    }
}
