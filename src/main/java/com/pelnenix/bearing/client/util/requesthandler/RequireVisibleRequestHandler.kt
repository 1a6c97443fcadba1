package com.pelnenix.bearing.client.util.requesthandler

import android.os.Parcelable

import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.request.AttendeeVisibilityActionRequest
import com.pelnenix.bearing.client.util.request.Request

import kotlinx.android.parcel.Parcelize

@Parcelize
class RequireVisibleRequestHandler(private val eventOid: String) : RequestHandler(), Parcelable {

    override fun executeRequest(request: Request) {
        // Non-visibility requests stop here without success or forwarding.
        if (request !is AttendeeVisibilityActionRequest) {
            return
        }
        // If the user account is already visible on the attendee list, we're good.
        if (User.getInstance().isVisibleOnAttendeeList(eventOid)) {
            request.onRequestSucceeded()
        } else {
            // If they are not visible on the list and the event isn't configured for group messaging,
            // then pass messaging actions.
            if (!Event.isFeatureEnabled(Event.Feature.GROUP_MESSAGING) &&
                    (request.type == "com.pelnenix.visibilitySendMessage" ||
                            request.type == "com.pelnenix.visibilityComposeMessage" ||
                            request.type == "com.pelnenix.visibilityEnableTextBox")
            ) {
                request.onRequestSucceeded()
            } else {
                // Otherwise, the request handler chain continues.
                runNextRequestHandler(request)
            }
        }
    }
}
