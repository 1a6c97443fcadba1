/*
 * Carries an action name and an optional message oid through the visibility request flow, and
 * reports each outcome as a broadcast inside the app. Start sends a start-spinner broadcast,
 * failure sends a finish-spinner broadcast, and success sends a broadcast whose action is the
 * request's own type.
 */
package com.pelnenix.bearing.client.util.request

import android.content.Intent
import android.os.Parcelable

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest

import kotlinx.android.parcel.Parcelize

@Parcelize
class AttendeeVisibilityActionRequest(val type: String, private val oid: String?) : Request(), AttendeeVisibilityRequest.IAttendeeVisibilityCallback,
        Parcelable {
    private fun getActionIntent(): Intent {
        val intent = Intent(type)
        // The oid extra is added only when oid is neither null nor empty, so receivers may find no
        // "visibleMessageOid" extra.
        if (!oid.isNullOrEmpty()) {
            intent.putExtra("visibleMessageOid", oid)
        }
        return intent
    }

    override fun onRequestStart() {
        val intent = Intent("com.pelnenix.visibilityStartSpinner")
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
    }

    override fun onRequestSucceeded() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(getActionIntent())
    }

    override fun onRequestFailed() {
        val intent = Intent("com.pelnenix.visibilityFinishSpinner")
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
    }

    override fun onRequestCancelled() {}

    companion object
}
