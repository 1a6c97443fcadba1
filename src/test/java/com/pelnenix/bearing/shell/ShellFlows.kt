package com.pelnenix.bearing.shell

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The user's steps of the shell and directory tests: start, sign in, open an event, enter a code, tap a list row. */
object ShellFlows {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * The package's own launch intent opens the event directory.
     */
    fun directory(): Activity = Screen.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    fun signIn(eventOid: String, email: String) {
        RestFlows.signIn(eventOid, email)
    }

    fun enterCode(code: String) {
        val dialog = ShadowDialog.getLatestDialog()
        Screen.views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(code)
        // android.R.id.button1 is the dialog's positive button.
        dialog.findViewById<View>(android.R.id.button1).performClick()
        Screen.settle()
    }

    /** Taps the event in the directory, enters the code if asked and follows the app to the event's guide. */
    fun open(directory: Activity, name: String, code: String = "any"): Activity {
        Screen.tap(directory, name)
        // The code is entered only when a dialog opened; "any" fills it when no code is given.
        if (ShadowDialog.getLatestDialog()?.isShowing == true) enterCode(code)
        return follow(directory)
    }

    fun follow(from: Activity): Activity {
        var screen = from
        // 40 rounds of 250 ms is about 10 s. The last screen reached is returned even if no guide
        // opened.
        repeat(40) {
            screen = Screen.followStartedActivities(screen)
            if (screen is EventGuideController) return screen
            Screen.settle(250)
        }
        return screen
    }

    /** Taps the list row that shows [text]. */
    fun tapRow(activity: Activity, text: String) {
        // A row is the TextView's parent, and the ListView is the row's parent; the first match
        // found is used.
        val row = Screen.views(activity.window.decorView).first { it is TextView && it.text.toString() == text && it.parent?.parent is ListView }.parent as View
        val list = row.parent as ListView
        list.performItemClick(row, list.getPositionForView(row), 0)
        Screen.settle()
    }

    fun nextStarted() = shadowOf(app).nextStartedActivity

    /** Waits until [check] holds, letting the app's background work go on. */
    fun waitFor(check: () -> Boolean): Boolean {
        // 60 rounds of 250 ms is about 15 s; check runs once more after the last wait.
        repeat(60) { if (check()) return true; Screen.settle(250) }
        return check()
    }
}
