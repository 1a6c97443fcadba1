package com.pelnenix.bearing.client.eventguide.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.pelnenix.bearing.client.model.Reminder
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.util.analytics.TrackedParameterContext
import java.util.Date

/** Keeps one local reminder per schedule item: stored as a Reminder row and armed as an alarm. */
class ReminderManager(private val context: Context) {

    /**
     * Index 0 is "No reminder" and removes any reminder of the item; index n fires
     * Reminder.reminderIntervalMinutesForIndex(n) minutes before the item starts.
     */
    @Suppress("UNUSED_PARAMETER")
    fun dialogSelectedOptionAtIndexWithRemindable(index: Int, remindable: ScheduleItem, editContext: TrackedParameterContext) {
        val oid = remindable.oid
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Any existing reminder is removed first, so an item never has more than one. The cancel
        // matches the armed alarm by request code and intent, because extras are ignored when
        // matching.
        Reminder.reminderForOid(oid)?.let {
            alarms.cancel(pendingIntent(oid, null))
            it.delete()
        }
        // Without a start time the old reminder is still removed, but no new one is set.
        val start = remindable.startDatetime ?: return
        if (index <= 0) return
        // For example, a 15-minute interval before a 10:00 start fires at 9:45. toLong keeps the
        // millisecond product from overflowing Int.
        val fireDate = Date(start.time - Reminder.reminderIntervalMinutesForIndex(index).toLong() * 60_000L)
        Reminder().apply {
            remindableOid = oid
            name = remindable.name
            startDatetime = start
            this.fireDate = fireDate
        }.save()
        // RTC_WAKEUP fires at wall-clock time and wakes the device. Since API 19, set() is inexact
        // and may be delivered late.
        alarms.set(AlarmManager.RTC_WAKEUP, fireDate.time, pendingIntent(oid, remindable.name))
    }

    /**
     * The request code is the oid's hash code, so each item keeps its own alarm, and two oids with
     * equal hashes would share one. FLAG_UPDATE_CURRENT replaces the name extra of a matching
     * intent.
     */
    private fun pendingIntent(oid: String, name: String?): PendingIntent =
        PendingIntent.getBroadcast(
            context, oid.hashCode(),
            Intent(context, ReminderReceiver::class.java).setAction(ReminderReceiver.ACTION).putExtra(ReminderReceiver.EXTRA_NAME, name),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
