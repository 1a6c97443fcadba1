package com.pelnenix.bearing

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.User
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Opening an event as a user does, signing in at the stand-in, and sending the app to the background. */
object RestFlows {
    private val started = mutableListOf<ActivityController<out Activity>>()

    @Suppress("UNCHECKED_CAST")
    fun start(intent: android.content.Intent): Activity {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        started += controller
        Screen.settle()
        return controller.get()
    }

    fun launcher(): Activity {
        val app = RuntimeEnvironment.getApplication()
        started.clear()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Taps the event in the directory, enters [code] if asked, and follows the download to the guide. */
    fun openEvent(name: String, code: String = "any"): Activity {
        var screen = launcher()
        check(Screen.tap(screen, name)) { "no event named $name" }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            Screen.views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(code)
            dialog.findViewById<View>(android.R.id.button1).performClick()
            Screen.settle()
        }
        while (true) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return screen
            if (next.component == null) return screen
            screen = start(next)
        }
    }

    /** Stops every screen started here, as when the user leaves the app. */
    fun background() = started.forEach { it.pause().stop() }

    fun controllerOf(activity: Activity) = started.first { it.get() === activity }

    /** Signs [email] in to [eventOid] at the stand-in's login page, keeps token and profile as the app does, and gives the page's answer. */
    fun login(eventOid: String, email: String = "ada@example.com"): JSONObject {
        val json = JSONObject(URL(StandIns.backend.baseUrl() + "login/$eventOid?email=$email").readText())
        User.getInstance().saveAccessTokenFromSecureLogin(AccessTokenInfo(json.getJSONObject("token")), eventOid)
        User.getInstance().saveEventProfile(eventOid, json.getJSONObject("profile"))
        return json
    }

    fun signIn(eventOid: String, email: String = "ada@example.com") = AccessTokenInfo(login(eventOid, email).getJSONObject("token"))

    /** Status and body of a GET of the stand-in's [path] with [token]. */
    fun get(path: String, token: String?): Pair<Int, String> {
        val c = URL(StandIns.backend.baseUrl() + path).openConnection() as HttpURLConnection
        token?.let { c.setRequestProperty("Access-Token", it) }
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        return c.responseCode to body
    }

    /** Lets the app's work run until [done] holds (10 s at most). */
    fun waitFor(done: () -> Boolean): Boolean {
        repeat(40) {
            if (done()) return true
            Screen.settle(250)
        }
        return done()
    }
}
