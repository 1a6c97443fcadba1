package com.pelnenix.bearing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** What a user sees and does on a screen under Robolectric: start, wait, read, tap, picture. */
object Screen {

    /** Runs the main looper until the app's background work has been quiet for a while. */
    fun settle(millis: Long = 1500) {
        val looper = shadowOf(Looper.getMainLooper())
        // quietSince moves forward whenever the looper has queued work. The loop ends after millis
        // ms with none, or after 20 s in any case, so a busy app cannot hang a test.
        var quietSince = System.currentTimeMillis()
        val end = quietSince + 20_000
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < millis) {
            if (!looper.isIdle) quietSince = System.currentTimeMillis()
            looper.idle()
            // Real time has to pass so that background threads can finish and post their results
            // to the main looper.
            Thread.sleep(50)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        // The intent must name its component. The class is loaded by that name, so any of the
        // app's activity intents can be started here.
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()
        // setup() runs create, start and resume. settle then lets the work they began finish
        // before the test reads the screen.
        settle()
        return activity
    }

    /** Starts each activity that the app asked for, in turn, and gives the last one; a login page opened is signed in with [email], if given. */
    fun followStartedActivities(from: Activity, email: String? = null): Activity {
        var current = from
        while (true) {
            // Each started activity is taken off Robolectric's queue exactly once. An empty queue
            // ends the walk.
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return current
            // A login page is answered through RestFlows.browse instead of being started. An
            // intent with no component, such as one for a browser, ends the walk at the screen
            // reached so far.
            current = if (email != null && next.dataString.orEmpty().contains("/login/")) start(RestFlows.browse(next, email))
                else if (next.component == null) return current
                else start(next)
        }
    }

    /**
     * Lets the screen's animations run for [millis], a frame drawn every 16 ms as a display would: Robolectric draws
     * nothing by itself, and a drawer slides open or shut only while it is drawn.
     */
    fun frames(activity: Activity, millis: Long = 700) {
        val root = activity.window.decorView
        // A window that was never laid out has zero size, and a bitmap must be at least 1 × 1.
        val canvas = Canvas(Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
        // The default 700 ms gives 43 frames, and the clock moves 16 ms after each one.
        repeat((millis / 16).toInt()) {
            root.draw(canvas)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    fun views(root: View, into: MutableList<View> = mutableListOf()): List<View> {
        into.add(root)
        // Depth first, with parents before their children, so find returns the first match in tree
        // order.
        if (root is ViewGroup) for (i in 0 until root.childCount) views(root.getChildAt(i), into)
        return into
    }

    fun texts(root: View) =
        views(root).filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Taps the nearest clickable view around the text. */
    fun tap(activity: Activity, text: String): Boolean {
        var view: View? = find(activity.window.decorView, text) ?: return false
        // A TextView often has no listener of its own, so this climbs to the row or button that
        // holds one.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view?.performClick()
        settle()
        // Returns false when no ancestor has a click listener.
        return view != null
    }

    private fun find(root: View, text: String) =
        views(root).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }

    fun picture(activity: Activity, file: File) {
        val root = activity.window.decorView
        val width = root.resources.displayMetrics.widthPixels
        val height = root.resources.displayMetrics.heightPixels
        // Measuring and laying out to the display size gives a full-size picture even when the
        // window has not been laid out.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
