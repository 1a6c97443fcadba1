package com.pelnenix.bearing.people

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.model.AccessTokenInfo
import com.pelnenix.bearing.client.model.User
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** Sign-in and event opening for the people and messaging tests, as a user reaches them. */
object PeopleFlows {
    const val EVENT = "ev-harbor"

    /** Signs in at the stand-in's login page and keeps its answer, as the backend report says. */
    fun signIn(email: String) {
        val json = JSONObject(URL(StandIns.backend.baseUrl() + "login/$EVENT?email=$email").readText())
        User.getInstance().saveAccessTokenFromSecureLogin(AccessTokenInfo(json.getJSONObject("token")), EVENT)
        User.getInstance().saveEventProfile(EVENT, json.getJSONObject("profile"))
    }

    /** Launcher -> tap the event -> access dialog -> download -> guide; gives the guide screen. */
    fun openEvent(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val start = Screen.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        check(Screen.tap(start, "Harbor Tech Summit"))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            Screen.views(it.window!!.decorView).filterIsInstance<EditText>().first().setText("any")
            it.findViewById<View>(android.R.id.button1).performClick()
            Screen.settle()
        }
        return Screen.followStartedActivities(start)
    }

    /** Actions of the local broadcasts received from now on. */
    fun listen(vararg actions: String): MutableList<String> {
        val got = java.util.Collections.synchronizedList(mutableListOf<String>())
        val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                got.add(intent.action!!)
            }
        }, filter)
        return got
    }

    /** Lets the main looper run until [done] holds (at most 20 s). */
    fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) Screen.settle(100)
        return done()
    }
}
