/*
 * Turns a reminder broadcast into a notification with a fixed title that shows the item name
 * carried by the intent.
 */
package com.pelnenix.bearing.client.eventguide.reminders

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.pelnenix.bearing.R

/** Shows the notification of a schedule reminder when its alarm fires. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26 on; creating the same channel id again on
        // every alarm is allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.schedule_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        // The id comes from the name's hash, so two reminders with the same name share one
        // notification and the later one replaces the earlier; a missing name gives an empty text.
        manager.notify(name.hashCode(), NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(context.getString(R.string.schedule_reminder_title))
            .setContentText(name)
            .setAutoCancel(true)
            .build())
    }

    companion object {
        /**
         * Used as the action of the intents ReminderManager arms.
         */
        const val ACTION = "com.pelnenix.schedule.reminder"
        const val EXTRA_NAME = "name"
        private const val CHANNEL = "schedule_reminders"
    }
}
