package com.pelnenix.bearing.client.util

import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User

/** Badge counts read from the selected event's database; call them off the main thread. */
object BadgeCounter {
    /** Unread notifications and the messages pending in all channels. */
    @JvmStatic
    fun notificationCount(): Int =
        SyncObject.getCount(Notification::class.java, "notification_state = ?", Notification.NotificationState.UNREAD.name).toInt() +
            PendingNotificationsCount.getTotalPendingNotificationsCount()

    /** Invitations waiting for the user's answer: contact requests and appointment invitations. */
    @JvmStatic
    fun vendorInvitesCount(): Int {
        // Contact status is stored as the enum name.
        val contacts = SyncObject.getCount(Contact::class.java, "status = ?", Contact.Status.pending.name)
        // Only invitations addressed to the current user's ident count. The state is matched
        // through its value(), not its name.
        val appointments = SyncObject.getCount(ScheduleItemInvitee::class.java, "ident = ? AND state = ?",
            User.getInstance().ident, ScheduleItemInvitee.State.PENDING.value())
        // Both counts are Long and are summed before toInt. A sum beyond the Int range would wrap.
        return (contacts + appointments).toInt()
    }

    /** The text of a badge: the count, or "99+" above 99. */
    @JvmStatic
    fun getCountString(count: Int): CharSequence = if (count > 99) "99+" else count.toString()
}
