package com.pelnenix.bearing.schedule

import android.app.Activity
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.client.eventguide.sync.SyncService
import com.pelnenix.bearing.client.util.db.DBContext
import com.pelnenix.bearing.client.util.db.StorageManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Harbor Tech Summit as a user reaches it: signed in, opened from the directory, its sync ended. */
object ScheduleFlows {
    fun signIn(email: String) = RestFlows.signIn("ev-harbor", email)

    fun openGuide(): Activity {
        val guide = RestFlows.openEvent("Harbor Tech Summit")
        val end = System.currentTimeMillis() + 20_000
        while (SyncService.isRunning() && System.currentTimeMillis() < end) Screen.settle(200)
        return guide
    }

    /** Event-local "yyyy-MM-dd HH:mm:ss.SSS" text, minutes from now. */
    fun at(minutes: Int): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Europe/Berlin") }.format(System.currentTimeMillis() + minutes * 60_000L)

    fun sql(sql: String, vararg args: Any?) =
        StorageManager.getInstance().getDatabase(DBContext.EventDb("ev-harbor")).execSQL(sql, arrayOf(*args))
}
