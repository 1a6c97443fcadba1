package com.pelnenix.bearing

import android.app.Activity
import android.widget.EditText
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.BackendStandIn
import standin.PubNubStandIn
import java.io.File

/**
 * The app's start, as Android would run it, against the stand-ins (run by the README's start command).
 * Starts the launcher, prints what it shows and pictures it under target/. With -Dbearing.open=<event name>
 * (and -Dbearing.code=<access code> where the event wants one) it then opens that event as a user does,
 * and with -Dbearing.url=<nx:// URL> it shows that screen of the event. Where the app opens the login page,
 * -Dbearing.login=<email> does the browser's part: sends the page's form with that email and hands its redirect to the app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        // Port 0 lets the system pick a free port, unless bearing.port fixes one.
        val backend = BackendStandIn.start(Integer.getInteger("bearing.port", 0))
        val pubnub = PubNubStandIn.start(0)
        backend.pubnub = pubnub
        // Set before the launcher starts, so the app's requests go to these two servers.
        System.setProperty("bearing.backendUrl", backend.baseUrl())
        System.setProperty("bearing.pubnub.origin", pubnub.origin())
        // The finally block stops both servers even when a screen fails, which frees their ports.
        try {
            val app = RuntimeEnvironment.getApplication()
            var screen = Screen.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            show(screen, "start")
            System.getProperty("bearing.open")?.let { name ->
                val directory = screen
                screen = open(directory, name)
                // Signed in to an event not downloaded yet, the user is back at the directory and taps it again.
                if (screen.isFinishing) screen = open(directory, name)
                show(screen, "opened")
            }
            System.getProperty("bearing.url")?.let { url ->
                screen = Screen.followStartedActivities(Screen.start(IntentBuilder().buildBaseActivityIntentFromNxUrl(app, url)), login)
                show(screen, "url")
            }
        } finally {
            pubnub.stop()
            backend.stop()
        }
    }

    /**
     * When this is null, a login page is left unanswered.
     */
    private val login: String? = System.getProperty("bearing.login")

    private fun open(directory: Activity, name: String): Activity {
        check(Screen.tap(directory, name)) { "no event named $name" }
        // Without bearing.code the dialog is submitted with an empty code.
        if (ShadowDialog.getLatestDialog()?.isShowing == true) enterCode(System.getProperty("bearing.code", ""))
        return Screen.followStartedActivities(directory, login)
    }

    private fun enterCode(code: String) {
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        Screen.views(root).filterIsInstance<EditText>().first().setText(code)
        // button1 is the dialog's positive button.
        dialog.findViewById<android.view.View>(android.R.id.button1).performClick()
        Screen.settle()
    }

    private fun show(screen: Activity, name: String) {
        // The path is relative to the working directory.
        val file = File("target/app-$name.png")
        Screen.picture(screen, file)
        println("== ${screen.javaClass.simpleName} (${file.path})")
        Screen.texts(screen).forEach { println("   $it") }
    }
}
