/*
 * Checks under Robolectric that the app starts with ApplicationDelegate as its application and
 * that the launcher screen shows the directory's current and past headings.
 */
package com.pelnenix.bearing

import com.pelnenix.bearing.client.ApplicationDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsTheManifestsApplicationAndLauncher() {
        val app = RuntimeEnvironment.getApplication() as ApplicationDelegate
        // getContext must return the very application Robolectric created.
        assertEquals(app, ApplicationDelegate.getContext())
        val activity = Screen.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val texts = Screen.texts(activity)
        // The text list is the failure message, so a miss shows what was on screen.
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.event_directory_current)))
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.event_directory_past)))
    }
}
