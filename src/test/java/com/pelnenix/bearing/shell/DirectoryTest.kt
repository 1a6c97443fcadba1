/*
 * Exercises the event directory opened from the launcher: listing and searching events, the past
 * tab, access codes for hidden and login-required events, reopening a downloaded event, and
 * deleting one by long press. Every step goes through ShellFlows. The directory starts from the
 * package's launch intent. Codes are typed into the latest dialog. Started intents are read from
 * the application's shadow queue. Tests that open an event follow started activities until the
 * guide controller appears, then check the selected event and its stored database, files and
 * preferences.
 */
package com.pelnenix.bearing.shell

import android.app.Activity
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.db.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Every test runs on a fixed 360 × 640 dp xhdpi configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DirectoryTest {

    @Before
    fun setUp() = StandIns.use()

    /**
     * Uses the first EditText that is shown, and first throws if none is. The text is submitted as
     * the IME search action, then settled.
     */
    private fun search(directory: Activity, text: String) {
        Screen.views(directory.window.decorView).filterIsInstance<EditText>().first { it.isShown }.apply {
            setText(text)
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        Screen.settle()
    }

    /**
     * The error set on the code dialog's first EditText, or null when the field has no error.
     */
    private fun codeError() = Screen.views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().first().error?.toString()

    /** The launcher lists current and upcoming events, the past tab past ones; a search finds a hidden event. */
    @Test
    fun directoryListsEventsAndSearches() {
        val directory = ShellFlows.directory()
        var texts = Screen.texts(directory)
        assertTrue(texts.toString(), texts.containsAll(listOf("Harbor Tech Summit", "Partner Expo")))
        // Neither the past event nor the hidden one is listed before a search.
        assertFalse(texts.contains("Winter Forum") || texts.contains("Board Retreat"))
        search(directory, "board")
        texts = Screen.texts(directory)
        assertTrue(texts.toString(), texts.contains("Board Retreat") && !texts.contains("Harbor Tech Summit"))
        // Selects tab index 1, the past tab, after the search.
        Screen.views(directory.window.decorView).filterIsInstance<TabLayout>().first().getTabAt(1)!!.select()
        Screen.settle()
        texts = Screen.texts(directory)
        assertTrue(texts.toString(), texts.contains("Winter Forum") && !texts.contains("Harbor Tech Summit"))
    }

    /** A hidden event's right code leads to its download; downloaded, it is selected and its guide opens. */
    @Test
    fun rightCodeDownloadsAndOpensTheEvent() {
        val directory = ShellFlows.directory()
        search(directory, "board")
        Screen.tap(directory, "Board Retreat")
        // The hidden event's right code; the next started intent must target
        // EventDownloadingActivity.
        ShellFlows.enterCode("BOARD-1")
        val download = ShellFlows.nextStarted()
        assertEquals(EventDownloadingActivity::class.java.name, download.component!!.className)
        // Starting the download and following the activities it starts reaches the guide. By then
        // the event is selected and its database file exists.
        val guide = ShellFlows.follow(Screen.start(download))
        assertTrue(guide is EventGuideController)
        assertEquals("ev-board", Event.getSelectedEventOid())
        assertTrue(StorageManager.getInstance().getEventDatabaseFile("ev-board").exists())
    }

    /** A wrong code shows the error in the dialog and starts nothing. */
    @Test
    fun wrongCodeShowsTheError() {
        val directory = ShellFlows.directory()
        search(directory, "board")
        Screen.tap(directory, "Board Retreat")
        ShellFlows.enterCode("WRONG-1")
        // The error appears on the code field itself and the dialog stays open.
        assertEquals(ShellFlows.app.getString(com.pelnenix.bearing.R.string.access_code_invalid), codeError())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // nextStarted is null when the queue is empty, so no activity was started for the wrong
        // code.
        assertNull(ShellFlows.nextStarted())
    }

    /** A login-required event: logged out, the right code opens the login page; signed in, the download. */
    @Test
    fun loginRequiredEventAsksLoggedOutUsersToLogIn() {
        val directory = ShellFlows.directory()
        Screen.tap(directory, "Partner Expo")
        ShellFlows.enterCode("EXPO-7Q")
        val login = ShellFlows.nextStarted()
        assertEquals(Intent.ACTION_VIEW, login.action)
        // Logged out, the right code gives an ACTION_VIEW to the backend's login page for the
        // event, with the code passed as short_code.
        assertTrue(login.dataString, login.dataString!!.startsWith("${StandIns.backend.baseUrl()}login/ev-expo?short_code=EXPO-7Q"))
        // After signing in, the same code leads to the download instead.
        ShellFlows.signIn("ev-expo", "ada@example.com")
        ShellFlows.enterCode("EXPO-7Q")
        assertEquals(EventDownloadingActivity::class.java.name, ShellFlows.nextStarted().component!!.className)
    }

    /** An event already downloaded opens without the code dialog and without a download. */
    @Test
    fun downloadedEventOpensWithoutDownload() {
        // The first open downloads and opens the event; the directory is then started again.
        ShellFlows.open(ShellFlows.directory(), "Harbor Tech Summit")
        val directory = ShellFlows.directory()
        Screen.tap(directory, "Harbor Tech Summit")
        val open = ShellFlows.nextStarted()
        // An event already downloaded goes straight to EventOpeningActivity, with no code dialog.
        assertEquals(EventOpeningActivity::class.java.name, open.component!!.className)
        assertTrue(ShellFlows.follow(Screen.start(open)) is EventGuideController)
        assertEquals("ev-harbor", Event.getSelectedEventOid())
    }

    /** A long press in the directory deletes the downloaded event, its database, files, profile and preferences. */
    @Test
    fun longPressDeletesTheDownloadedEvent() {
        ShellFlows.signIn("ev-harbor", "ada@example.com")
        ShellFlows.open(ShellFlows.directory(), "Harbor Tech Summit")
        // An asset file under the event's files directory, so the directory's removal can be
        // checked.
        val files = File(ShellFlows.app.filesDir, "events/ev-harbor/assets").apply { mkdirs() }
        File(files, "guide.pdf").writeText("pdf")
        // Opening stored a positive opened timestamp; after deletion it must be zero or less.
        assertTrue(PreferencesHelper.getEventOpenedTimestamp("ev-harbor") > 0)
        val directory = ShellFlows.directory()
        Screen.views(directory.window.decorView).first { it is TextView && it.text == "Harbor Tech Summit" }.performLongClick()
        // Deletion is polled until the Event row is gone, then settled before the database file,
        // assets, sign-in, preferences and selection are checked.
        assertTrue(ShellFlows.waitFor { SyncObject.findFirstByOid(Event::class.java, "ev-harbor") == null })
        Screen.settle()
        assertFalse(StorageManager.getInstance().getEventDatabaseFile("ev-harbor").exists())
        assertFalse(files.exists())
        assertFalse(User.getInstance().isAuthenticatedInEvent("ev-harbor"))
        assertTrue(PreferencesHelper.getEventOpenedTimestamp("ev-harbor") <= 0)
        assertNull(Event.getSelectedEventOid())
    }
}
