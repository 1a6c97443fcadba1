/*
 * Schedule action row that shows the session's location name, or an empty string when it has none,
 * with a location icon and the action from mapAction.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Session

class MapActionViewModel(session: Session) : ScheduleActionViewModel {
    override val iconResId = 0
    override val heading = ""
    override val description = ""
    override val actionText = session.locationName ?: ""
    override val actionIcon = R.drawable.ic_location
    override val action = mapAction(session)
}
