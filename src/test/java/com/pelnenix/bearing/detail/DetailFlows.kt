package com.pelnenix.bearing.detail

import android.app.Activity
import android.widget.ListView
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A user of the Harbor Tech Summit: signs in, opens the event, opens its screens. */
object DetailFlows {
    const val EVENT = "ev-harbor"
    const val KEYNOTE = "nx://detail?tableName=activities&oid=s-keynote"
    val app get() = RuntimeEnvironment.getApplication()

    /** Signs Ada in and gives her profile. */
    fun signIn(): JSONObject = RestFlows.login(EVENT).getJSONObject("profile")

    /** Launcher -> tap the event -> access dialog -> download -> guide. */
    fun openEvent(): Activity = RestFlows.openEvent("Harbor Tech Summit")

    /** The screen of an nx:// link, as the app's links open it. */
    fun open(url: String): Activity {
        // Drops activities queued by earlier steps, so later reads of the queue see only what this
        // screen starts.
        shadowOf(app).clearNextStartedActivities()
        return Screen.start(IntentBuilder().buildBaseActivityIntentFromNxUrl(app, url))
    }

    fun tapListRow(activity: Activity, text: String) {
        val list = Screen.views(activity.window.decorView).filterIsInstance<ListView>().first()
        // Only rows on screen are children of the list. Adding the first visible position turns a
        // child index into an adapter position.
        val i = (0 until list.childCount).first { Screen.texts(list.getChildAt(it)).contains(text) }
        list.performItemClick(list.getChildAt(i), list.firstVisiblePosition + i, 0)
        // Lets whatever the tap started finish before the caller reads the screen.
        Screen.settle()
    }
}
