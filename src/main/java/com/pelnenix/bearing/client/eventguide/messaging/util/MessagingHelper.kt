/*
 * Helpers for starting a conversation with other attendees. processChannel finds the 1:1 channel
 * with the first receiver: from locally stored subscriptions when offline, or from the messaging
 * API when online. It packs the channel name, the receiver oids and two block flags into a Bundle,
 * returning null when no channel is found. openGroupMessagePicker launches the attendee picker in
 * message mode. hasExchangedMessages checks the local subscriptions for a two-user channel
 * containing a given receiver.
 */
package com.pelnenix.bearing.client.eventguide.messaging.util

import android.app.Activity
import android.os.Bundle

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingApiFactory
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.NetworkAvailabilityCheck

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withContext

object MessagingHelper {

    @JvmStatic
    @ExperimentalCoroutinesApi
    suspend fun processChannel(messageReceiverOids: List<String>): Bundle? {
        // The whole lookup, including the network check and the channel request, runs on
        // Dispatchers.IO. The caller suspends until the Bundle or null is ready.
        return withContext(Dispatchers.IO) {
            // Both branches use only the first receiver oid, so an empty list makes first() throw
            // NoSuchElementException.
            val channel = if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                // In case the device is offline, use the local 1:1 channel with the receiver
                MessagingSubscriptions().readChannels().values.asSequence().singleOrNull {
                    // singleOrNull returns null both when no two-user channel includes the
                    // receiver and when more than one does.
                    it.users.size == 2 && it.users.asSequence().any { user ->
                        user.oid == messageReceiverOids.first()
                    }
                }
            } else {
                // Request the 1:1 channel between the receiver and the current user
                MessagingApiFactory.createMessagingAPI().requestChannel(
                    arrayListOf(
                        messageReceiverOids.first(),
                        User.getInstance().oid
                    )
                )
            }

            // A null channel skips the bundle, so processChannel returns null.
            channel?.let {
                setupChannelBundle(channel, messageReceiverOids)
            }
        }
    }

    @JvmStatic
    @ExperimentalCoroutinesApi
    fun openGroupMessagePicker(activity: Activity, vararg messageReceiverOids: String) {
        val preSelectedAttendees = ArrayList<Attendee>()
        // Only the first oid is preselected, and only if a matching attendee exists locally. An
        // empty vararg opens the picker with nothing selected.
        if (messageReceiverOids.isNotEmpty()) {
            SyncObject.findFirstByField(
                Attendee::class.java,
                "messaging_id", messageReceiverOids.first()
            )?.let { preSelectedAttendees.add(it) }
        }
        val context = ApplicationDelegate.getContext()
        activity.startActivity(
            AttendeePickerActivity.buildAttendeePickerIntent(
                context,
                AttendeePickerViewModel.Type.MESSAGE,
                arrayOf<Attendee>(),
                preSelectedAttendees
            )
        )
        // Called right after startActivity so the slide animation applies to this transition.
        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    @JvmStatic
    fun hasExchangedMessages(messageReceiverOid: String): Boolean {
        // Unlike the offline branch of processChannel, find accepts the first match. Several
        // two-user channels with the receiver still yield true.
        val channel = MessagingSubscriptions().readChannels().values.asSequence().find {
            it.users.asSequence().any { user ->
                user.oid == messageReceiverOid
            } && it.users.size == 2
        }
        return channel != null
    }

    /**
     * messaging_blocked holds isBlockedBy for the first receiver, and messaging_blocking holds it
     * for the current user. The receivers array keeps every oid passed in, even though only the
     * first picked the channel.
     */
    private fun setupChannelBundle(channel: MessagingChannel, messageReceiverOids: List<String>): Bundle {
        val bundle = Bundle()
        bundle.putString("messaging_channel", channel.name)
        bundle.putStringArray(
            "messaging_users",
            messageReceiverOids.toTypedArray()
        )
        bundle.putBoolean(
            "messaging_blocked",
            channel.isBlockedBy(messageReceiverOids[0])
        )
        bundle.putBoolean(
            "messaging_blocking",
            channel.isBlockedBy(User.getInstance().oid)
        )
        return bundle
    }
}
