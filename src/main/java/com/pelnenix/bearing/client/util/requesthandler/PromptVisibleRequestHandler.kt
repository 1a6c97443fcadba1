/*
 * Handles an attendee visibility request by showing an alert dialog that asks the user to update a
 * hidden profile; any other request type is dropped and no dialog appears. The dialog holds both
 * the original request and this handler's successorRequest, which is given to the positive button.
 */
package com.pelnenix.bearing.client.util.requesthandler

import android.os.Parcelable

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.util.request.AttendeeVisibilityActionRequest
import com.pelnenix.bearing.client.util.request.Request
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment

import kotlinx.android.parcel.Parcelize

@Parcelize
class PromptVisibleRequestHandler : RequestHandler(), Parcelable {

    override fun executeRequest(request: Request) {
        showMessagingVisibilityDialog(request)
    }

    private fun showMessagingVisibilityDialog(request: Request) {
        if (request !is AttendeeVisibilityActionRequest) {
            return
        }
        // The three messaging action types get the messaging body text, and every other type,
        // including unknown ones, gets the activity feed body.
        val alertResId = when (request.type) {
            "com.pelnenix.visibilitySendMessage", "com.pelnenix.visibilityComposeMessage", "com.pelnenix.visibilityEnableTextBox" -> R.string.messaging_hidden_profile_update_body
            else -> R.string.activity_feed_hidden_profile_update_body
        }
        (ApplicationDelegate.getContext() as ApplicationDelegate).showDialog(
            with(DefaultAlertDialogFragment.Builder()) {
                setTitle(R.string.activity_feed_hidden_profile_update_title)
                setMessage(alertResId)
                setPositiveButtonText(R.string.attendees_list_hidden_profile_banner_button)
                setNegativeButtonText(R.string.universal_cancel)
                setPositiveRequestHandler(successorRequest)
                setMainRequest(request)
                build()
            }, DefaultAlertDialogFragment.TAG
        )
    }
}
