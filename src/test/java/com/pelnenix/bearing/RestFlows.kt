package com.pelnenix.bearing

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.view.View
import android.widget.EditText
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.model.AccessTokenInfo
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Opening an event as a user does, signing in through the app and the stand-in's login page, and sending the app to the background. */
object RestFlows {
    /**
     * Holds the controllers of screens still running. launcher clears it, so background() touches
     * only screens from the current run.
     */
    private val started = mutableListOf<ActivityController<out Activity>>()

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        // setup() takes the activity through create, start, resume and visible.
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        // An activity that finishes at once goes, as Android would end it.
        if (controller.get().isFinishing) controller.pause().stop().destroy() else started += controller
        Screen.settle()
        return controller.get()
    }

    fun launcher(): Activity {
        val app = RuntimeEnvironment.getApplication()
        // Forgets the earlier run's screens without stopping them.
        started.clear()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Taps the event in the directory, enters [code] if asked, and follows the download to the guide. */
    fun openEvent(name: String, code: String = "any"): Activity {
        var screen = launcher()
        check(Screen.tap(screen, name)) { "no event named $name" }
        // Only a dialog that is still showing gets the code, and without one nothing is entered.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            Screen.views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(code)
            dialog.findViewById<View>(android.R.id.button1).performClick()
            Screen.settle()
        }
        // Starts each queued activity in turn, stopping when the queue is empty or an intent names
        // no component. That intent is consumed, and the last screen is returned.
        while (true) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return screen
            if (next.component == null) return screen
            screen = start(next)
        }
    }

    /** Stops every screen started here, as when the user leaves the app. */
    fun background() = started.forEach { it.pause().stop() }

    /**
     * Throws NoSuchElementException for a screen not started here, or for one that finished at
     * once.
     */
    fun controllerOf(activity: Activity) = started.first { it.get() === activity }

    /** Signs [email] in to [eventOid] as a user does: the app opens the login page, [browse] answers it, the app keeps the answer. Gives the answer. */
    fun login(eventOid: String, email: String = "ada@example.com"): JSONObject {
        AuthenticationHelper.redirectToLoginPage(eventOid)
        // The login page is the last queued intent. Earlier queued intents are consumed and
        // dropped, and an empty queue throws.
        val link = browse(generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.last(), email)
        start(link)
        // Drains whatever the redirect's screen started, so later checks see only new intents.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) continue
        // The token and the profile arrive as JSON text in the redirect's query.
        return JSONObject().put("token", JSONObject(link.data!!.getQueryParameter("token")!!))
            .put("profile", JSONObject(link.data!!.getQueryParameter("profile")!!))
    }

    /**
     * The browser's part of the login [page] that the app opened, and no more: fetches the page, sends its form
     * with [email] and gives the redirect as the intent a browser hands to the app.
     */
    fun browse(page: Intent, email: String): Intent {
        val app = RuntimeEnvironment.getApplication()
        val form = URL(page.dataString).readText()
        // The form's name/value pairs with HTML entities decoded, with email added last.
        val fields = Regex("name=\"(\\w+)\" value=\"([^\"]*)\"").findAll(form)
            .map { it.groupValues[1] to Html.fromHtml(it.groupValues[2], 0).toString() } + ("email" to email)
        val post = URL(Regex("action=\"([^\"]+)\"").find(form)!!.groupValues[1]).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header that carries the app link can be
        // read.
        post.instanceFollowRedirects = false
        post.doOutput = true
        post.outputStream.use { out ->
            out.write(fields.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray())
        }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(post.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolves the activity the way Android would for a browsable link. If no activity in the
        // app handles it, this throws.
        return link.setComponent(app.packageManager.resolveActivity(link, 0)!!.activityInfo.let { ComponentName(it.packageName, it.name) })
    }

    fun signIn(eventOid: String, email: String = "ada@example.com") = AccessTokenInfo(login(eventOid, email).getJSONObject("token"))

    /** The access token that the login page's redirect gives [email] in [eventOid], for a user the app does not sign in. */
    fun accessTokenOf(eventOid: String, email: String): String {
        // The same login redirect, read without the form and without being followed.
        val c = URL(StandIns.backend.baseUrl() + "login/$eventOid?email=$email").openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return JSONObject(Uri.parse(c.getHeaderField("Location")).getQueryParameter("token")!!).getString("access_token")
    }

    /** Status and body of a GET of the stand-in's [path] with [token]. */
    fun get(path: String, token: String?): Pair<Int, String> {
        val c = URL(StandIns.backend.baseUrl() + path).openConnection() as HttpURLConnection
        token?.let { c.setRequestProperty("Access-Token", it) }
        // For status 400 and above the body comes from the error stream. A missing stream gives an
        // empty body.
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        return c.responseCode to body
    }

    /** Lets the app's work run until [done] holds (10 s at most). */
    fun waitFor(done: () -> Boolean): Boolean {
        // 40 rounds of 250 ms make up the 10 s limit. One last check follows the final settle.
        repeat(40) {
            if (done()) return true
            Screen.settle(250)
        }
        return done()
    }
}
