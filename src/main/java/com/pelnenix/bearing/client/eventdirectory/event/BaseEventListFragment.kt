/*
 * Removes a locally stored event along with the user profile, respondent token and shared
 * preferences kept for it, all keyed by the event's oid.
 */
package com.pelnenix.bearing.client.eventdirectory.event

import androidx.annotation.VisibleForTesting

import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.withContext

/**
 * Deletes an event.
 */
@VisibleForTesting
suspend fun deleteEvent(lightWeightEvent: LightWeightEvent) {
    // withContext suspends the caller until every removal step below has finished.
    withContext(Dispatchers.Default) {
        val eventOid = lightWeightEvent.oid
        val event = SyncObject.findFirstByOid(Event::class.java, eventOid)
        // If no Event is stored for this oid, nothing runs, so deleting an already removed event
        // does nothing.
        if (event != null) {
            EventRemovalTask(eventOid).removeEvent()
            User.getInstance().clearEventProfile(eventOid)
            SurveyRespondentAccessToken.clearRespondentForEvent(eventOid)
            PreferencesHelper.deleteLocalSharedPreferenceForEvent(eventOid)
            // The Event record itself is deleted last, after the removal task and the user, token
            // and preference cleanup for the same oid.
            event.delete()
        }
    }
}
