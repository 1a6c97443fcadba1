package com.pelnenix.pollingsdk.client

import android.content.Context
import android.net.Uri
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.navigation.DynamicLinkHelper

/**
 * Opens a survey or poll for the entity it belongs to (e.g. a session): the survey's web page,
 * personalised for the logged-in user, with the entity's oid as parameter "entityOid".
 */
class SurveyHelper(private val survey: Survey, private val dataModel: SyncObject, private val context: Context) {

    fun launchSurvey() {
        val url = survey.surveyUrl
        // A null or empty survey URL opens nothing.
        if (url.isNullOrEmpty()) return
        // appendQueryParameter encodes the oid and keeps any query the survey URL already has.
        val withEntity = Uri.parse(url).buildUpon().appendQueryParameter("entityOid", dataModel.oid).build()
        DynamicLinkHelper.navigateToUrl(context, withEntity.toString())
    }
}
