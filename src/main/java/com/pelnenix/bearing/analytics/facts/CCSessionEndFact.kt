/*
 * Measures how long an event stayed open and reports it as a cc_session_end fact with the duration
 * and an event item. setEventOpenedTimestamp stores the open time through PreferencesHelper.
 * logEventSessionEndDuration later reads that time, sends the elapsed time, then stores 0, so a
 * repeat call without a new open sends nothing. Both methods do nothing unless
 * core_analytics_integration is enabled.
 */
package com.pelnenix.bearing.analytics.facts

import android.text.TextUtils
import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

internal class CCSessionEndFact(
    duration: Long,
    itemType: String,
    ref: String?
) : CoreAnalyticsFact(
    type = "cc_session_end",
    props = mapOf(
        "duration".toProp(duration),
        "item".toProp(object : CCAnalyticsCommonData(type = itemType, ref = ref) {})
    )
) {
    companion object {
        @JvmStatic
        fun setEventOpenedTimestamp(eventOid: String?, timestamp: Long) {
            if (ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
                PreferencesHelper.setEventOpenedTimestamp(eventOid, timestamp)
            }
        }

        @JvmStatic
        fun logEventSessionEndDuration(eventOid: String?) {
            if (ApplicationSettings.isFeatureEnabled("core_analytics_integration")) {
                val eventOpenedTimestamp = PreferencesHelper.getEventOpenedTimestamp(eventOid)
                // A stored value of 0 or less means no open is pending. For example, opened at
                // 1000 and now 61000 gives a duration of 60000.
                if (!TextUtils.isEmpty(eventOid) && eventOpenedTimestamp > 0) {
                    val timeNow = System.currentTimeMillis()
                    val sessionLength = timeNow - eventOpenedTimestamp
                    CCAnalyticsExtentions.trackFact { CCSessionEndFact(sessionLength, "event", eventOid) }

                    // Reset session end tracking until the event is opened again.
                    setEventOpenedTimestamp(eventOid, 0)
                }
            }
        }
    }
}
