package com.pelnenix.bearing.people

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.Screen
import org.robolectric.RuntimeEnvironment

/** Sign-in and event opening for the people and messaging tests, as a user reaches them. */
object PeopleFlows {
    const val EVENT = "ev-harbor"

    fun signIn(email: String) {
        RestFlows.signIn(EVENT, email)
    }

    /** Launcher -> tap the event -> access dialog -> download -> guide; gives the guide screen. */
    fun openEvent(): Activity = RestFlows.openEvent("Harbor Tech Summit")

    /** Actions of the local broadcasts received from now on. */
    fun listen(vararg actions: String): MutableList<String> {
        // Synchronized, since callers read and clear the list between settles while receivers add
        // to it.
        val got = java.util.Collections.synchronizedList(mutableListOf<String>())
        // Only the listed actions are recorded, in the order they arrive.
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
        // The main looper runs in 100 ms steps. done() is checked once more after the deadline, so
        // a success in the last step still counts.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) Screen.settle(100)
        return done()
    }
}
