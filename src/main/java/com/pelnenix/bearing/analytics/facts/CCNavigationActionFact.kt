/*
 * Builds a cc_navigation_action core analytics fact with two nested props: an item with its type
 * and ref, and a context with an area plus an optional type and ref.
 */
package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

internal class CCNavigationActionFact(
    itemType: String,
    itemRef: String,
    contextArea: String,
    contextType: String?,
    contextRef: String?
) : CoreAnalyticsFact(
    type = "cc_navigation_action",
    props = mapOf(
        "item".toProp(object : CCAnalyticsCommonData(type = itemType, ref = itemRef) {}),
        "context".toProp(object : CCAnalyticsCommonData(area = contextArea, type = contextType, ref = contextRef) {})
    )
)
