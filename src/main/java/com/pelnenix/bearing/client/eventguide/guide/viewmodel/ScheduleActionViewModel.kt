package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.net.Uri
import android.view.View
import androidx.annotation.StringRes
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAAskQuestionActivity
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/** An action row under a schedule row on a guide card (poll, survey, Live Q&A, map). */
interface ScheduleActionViewModel {
    val iconResId: Int
    val heading: String
    val description: String
    val actionText: String
    val actionIcon: Int
    val action: (View) -> Unit
    val addTopMargin: Boolean
        get() = false
    val addBottomMargin: Boolean
        get() = false

    fun onAction(view: View) = action(view)

    fun getString(@StringRes resId: Int): String = ApplicationDelegate.getContext().getString(resId)

    /** Opens the Live Q&A screen where the user asks the session's speakers a question. */
    fun liveQaAction(session: Session, state: SessionLiveQAState): (View) -> Unit = { view ->
        SessionLiveQAAskQuestionActivity.start(view.context, state.questionsUrl ?: "")
    }

    /** Opens the detail page (with its map) of the session's location. */
    fun mapAction(session: Session): (View) -> Unit = { view ->
        val url = Uri.parse("nx://detail").buildUpon().appendQueryParameter("tableName", "locations")
                .appendQueryParameter("oid", session.locationOid).toString()
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, url))
    }
}
