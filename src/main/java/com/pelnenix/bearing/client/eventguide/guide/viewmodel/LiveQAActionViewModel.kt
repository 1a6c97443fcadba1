/*
 * Supplies the schedule action row for Live Q&A on the Happening Now card. Its icon, heading and
 * button text come from resources, with no description or action icon, and its action is built
 * from the session and its Q&A state.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState
import com.pelnenix.bearing.client.model.Session

class LiveQAActionViewModel(
    state: SessionLiveQAState,
    session: Session
) :
    ScheduleActionViewModel {

    override val iconResId = R.drawable.ic_liveqa
    override val heading = getString(R.string.card_happening_now_action_liveqa_header)
    override val description = ""
    override val actionText = getString(R.string.card_happening_now_action_liveqa_button)
    override val actionIcon = 0
    override val action = liveQaAction(session, state)
}
