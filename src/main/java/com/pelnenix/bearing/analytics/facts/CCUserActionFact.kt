/*
 * Builds a cc_user_action fact with three props: the action string, an item that carries only its
 * type, and a context with an area, a type and the optional ref, extRef and extSource.
 */
package com.pelnenix.bearing.analytics.facts

import com.pelnenix.bearing.analytics.CCAnalyticsCommonData
import com.cvent.analytics.CoreAnalyticsFact
import com.cvent.analytics.toProp

internal class CCUserActionFact(
    action: String,
    itemType: String,
    contextType: String,
    area: String,
    ref: String?,
    extRef: String?,
    extSource: String?
) : CoreAnalyticsFact(
    type = "cc_user_action",
    props = mapOf(
        "action".toProp(action),
        "item".toProp(object : CCAnalyticsCommonData(type = itemType) {}),
        "context".toProp(object : CCAnalyticsCommonData(
            area = area,
            type = contextType,
            ref = ref,
            extRef = extRef,
            extSource = extSource
        ) {})
    )
)
