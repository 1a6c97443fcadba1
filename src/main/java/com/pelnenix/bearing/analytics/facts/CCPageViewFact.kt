/*
 * Records page views as cc_page_view facts whose item always has the detail area. The constructor
 * is private, so facts are only made through track. track drops a call whose four values match the
 * previous call, and otherwise hands a factory to CCAnalyticsExtentions.trackFact.
 */
package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

internal class CCPageViewFact private constructor(
    type: String?,
    ref: String?,
    extRef: String?,
    extSource: String?
) : CoreAnalyticsFact(
    type = "cc_page_view",
    props = mapOf(
        "item".toProp(object : CCAnalyticsCommonData(
            area = "detail",
            type = type,
            ref = ref,
            extRef = extRef,
            extSource = extSource
        ) {})
    )
) {
    companion object {
        /**
         * Shared by all callers of track. It starts as null and a PageKey never equals null, so
         * the first page after the class loads is always tracked.
         */
        private var lastFact: PageKey? = null

        @JvmStatic
        fun track(type: String?, ref: String?, extRef: String?, extSource: String?) {
            // Data-class equality covers all four values: calls for pages A, A, B, A yield three
            // facts.
            val fact = PageKey(type, ref, extRef, extSource)
            // Skip tracking when the same page is reported twice in a row
            if (fact != lastFact) {
                lastFact = fact
                CCAnalyticsExtentions.trackFact { CCPageViewFact(type, ref, extRef, extSource) }
            }
        }

        private data class PageKey(
            private val type: String?,
            private val ref: String?,
            private val extRef: String?,
            private val extSource: String?
        )
    }
}
