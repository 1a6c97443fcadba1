/*
 * Stores itself in the companion when constructed, so getContext and isTablet work anywhere once
 * the Application exists. It tracks the foreground activity through a weak reference that is set
 * on create and resume, and cleared only when that same activity is destroyed. A count of started
 * activities resumes the access-token checks when the first activity starts and suspends them when
 * the last one stops.
 */
package com.pelnenix.bearing.client

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.client.account.CheckAccessTokenExpiry
import java.lang.ref.WeakReference

/** The Application: app-wide context, the foreground activity, token checks while the app is in front. */
class ApplicationDelegate : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Weak, so holding the current activity does not keep a destroyed one in memory.
     */
    private var current: WeakReference<Activity>? = null
    private var startedActivities = 0

    init {
        // Set in the constructor rather than in onCreate; before it runs, lateinit access throws
        // UninitializedPropertyAccessException.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
    }

    fun currentActivity(): Activity? = current?.get()

    /** Shows [dialog] over the foreground activity, if there is one. */
    fun showDialog(dialog: DialogFragment, tag: String?) {
        (currentActivity() as? FragmentActivity)?.let { dialog.show(it.supportFragmentManager, tag) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        current = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // Only the step from 0 to 1 resumes: when activity A opens B, B starts (count 2) before A
        // stops (back to 1), so moving inside the app neither suspends nor resumes.
        if (startedActivities++ == 0) {
            CheckAccessTokenExpiry.resume()
            CheckAccessTokenExpiry.checkWhileOnline()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) CheckAccessTokenExpiry.suspend()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only if it is still the stored activity, because a newer one may already have
        // replaced it.
        if (current?.get() === activity) current = null
    }

    companion object {
        private lateinit var instance: ApplicationDelegate

        @JvmStatic
        fun getContext(): Context = instance

        @JvmStatic
        fun isTablet() = instance.resources.configuration.smallestScreenWidthDp >= 600
    }
}
