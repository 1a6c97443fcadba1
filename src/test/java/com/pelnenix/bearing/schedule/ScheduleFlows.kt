package com.pelnenix.bearing.schedule

import android.app.Activity
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.guide.GuideFlows
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Harbor Tech Summit as a user reaches it: signed in, opened from the directory, its sync ended. */
object ScheduleFlows {
    /**
     * Every schedule flow uses the ev-harbor event; signing in with another email switches the
     * user.
     */
    fun signIn(email: String) = RestFlows.signIn("ev-harbor", email)

    /**
     * Callers ignore the returned activity and start their own screen afterwards.
     */
    fun openGuide(): Activity = GuideFlows.openGuide()

    /** Event-local "yyyy-MM-dd HH:mm:ss.SSS" text, minutes from now. */
    fun at(minutes: Int): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Europe/Berlin") }.format(System.currentTimeMillis() + minutes * 60_000L)

    fun sql(sql: String, vararg args: Any?) = GuideFlows.sql(sql, *args)
}
