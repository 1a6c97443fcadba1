package com.pelnenix.bearing.detail

import android.app.Activity
import android.view.View
import android.widget.ListView
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** A user of the Harbor Tech Summit: signs in, opens the event, opens its screens. */
object DetailFlows {
    const val EVENT = "ev-harbor"
    const val KEYNOTE = "nx://detail?tableName=activities&oid=s-keynote"
    val app get() = RuntimeEnvironment.getApplication()

    /** Signs Ada in at the stand-in's login page and keeps token and profile as the backend report says. */
    fun signIn(): JSONObject {
        val answer = JSONObject(URL("${StandIns.backend.baseUrl()}login/$EVENT?email=ada@example.com").readText())
        User.getInstance().saveAccessTokenFromSecureLogin(AccessTokenInfo(answer.getJSONObject("token")), EVENT)
        User.getInstance().saveEventProfile(EVENT, answer.getJSONObject("profile"))
        return answer.getJSONObject("profile")
    }

    /** Launcher -> tap the event -> access dialog -> download -> guide. */
    fun openEvent(): Activity {
        val launcher = Screen.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        check(Screen.tap(launcher, "Harbor Tech Summit"))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(android.R.id.button1)?.performClick()
        Screen.settle()
        return Screen.followStartedActivities(launcher)
    }

    /** The screen of an nx:// link, as the app's links open it. */
    fun open(url: String): Activity {
        shadowOf(app).clearNextStartedActivities()
        return Screen.start(IntentBuilder().buildBaseActivityIntentFromNxUrl(app, url))
    }

    fun tapListRow(activity: Activity, text: String) {
        val list = Screen.views(activity.window.decorView).filterIsInstance<ListView>().first()
        val i = (0 until list.childCount).first { Screen.texts(list.getChildAt(it)).contains(text) }
        list.performItemClick(list.getChildAt(i), list.firstVisiblePosition + i, 0)
        Screen.settle()
    }
}
