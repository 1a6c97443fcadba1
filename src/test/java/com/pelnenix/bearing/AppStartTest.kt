package com.pelnenix.bearing

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.pelnenix.bearing.client.ApplicationDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsTheManifestsApplicationAndLauncher() {
        val app = RuntimeEnvironment.getApplication() as ApplicationDelegate
        assertEquals(app, ApplicationDelegate.getContext())
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val texts = mutableListOf<String>()
        collectTexts(activity.window.decorView, texts)
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.event_directory_current)))
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.event_directory_past)))
    }

    private fun collectTexts(view: View, into: MutableList<String>) {
        if (view is TextView && view.isShown) into.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }
}
