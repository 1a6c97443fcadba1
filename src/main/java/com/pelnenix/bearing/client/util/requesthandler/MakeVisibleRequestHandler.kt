package com.pelnenix.bearing.client.util.requesthandler

import android.os.Parcelable
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest
import com.pelnenix.bearing.client.util.request.AttendeeVisibilityActionRequest
import com.pelnenix.bearing.client.util.request.Request
import kotlinx.android.parcel.Parcelize

/**
 * Last step after RequireVisible -> PromptVisible: makes the user visible on the attendee list; the
 * request is told of start, success or failure.
 */
@Parcelize
class MakeVisibleRequestHandler(private val eventOid: String) : RequestHandler(), Parcelable {
    /**
     * Other request types are ignored, and the chain does not continue past this handler. eventOid
     * travels with the parcelled handler.
     */
    override fun executeRequest(request: Request) {
        if (request is AttendeeVisibilityActionRequest) {
            AttendeeVisibilityRequest.makeAttendeeVisibleInList(eventOid, request)
        }
    }
}
