package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.view.View
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.pollingsdk.client.SurveyHelper

/** Row that opens a (standard) survey of the session. */
class SurveyActionViewModel(
    survey: Survey,
    activity: Session,
    override val addTopMargin: Boolean = true,
    override val addBottomMargin: Boolean = false
) : ScheduleActionViewModel {
    override val iconResId = R.drawable.icon_surveys
    override val heading: String = survey.name ?: ""
    override val description: String = survey.surveyCaption ?: ""
    override val actionText = getString(R.string.card_action_survey_button)
    override val actionIcon = 0
    override val action: (View) -> Unit = { SurveyHelper(survey, activity, it.context).launchSurvey() }
}
