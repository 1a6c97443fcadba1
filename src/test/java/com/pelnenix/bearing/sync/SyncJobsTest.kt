/*
 * Exercises the sync that opening an event starts, and the push path, end to end under
 * Robolectric. Each test drives the app as a user would, through the SyncFlows and RestFlows
 * helpers. It then waits for SyncService to stop before reading the event database through
 * SyncObject, the content-resolver notifications, the settings tables or the views of an open
 * screen. Order matters: signing in before an event opens is what gives its sync the user's own
 * rows to fetch. Every check after a start, an open or a sign-in comes after awaitSync, so it sees
 * a finished sync.
 */
package com.pelnenix.bearing.sync

import android.app.NotificationManager
import android.content.Intent
import android.preference.PreferenceManager
import com.google.firebase.messaging.RemoteMessage
import com.pelnenix.bearing.R
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity
import com.pelnenix.bearing.client.eventguide.sync.SyncService
import com.pelnenix.bearing.client.model.AppSetting
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.EventSetting
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.notifications.NotificationSync
import com.pelnenix.bearing.client.notifications.push.sns.SnsListenerService
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider
import com.pelnenix.bearing.client.util.db.AppContentProvider
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.guide.GuideFlows
import com.pelnenix.bearing.sync.SyncFlows.HARBOR
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity
import com.pelnenix.util.date.DateUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The sync that opening an event starts, and the push path, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {

    @Before
    fun setUp() {
        StandIns.use()
        // Stopping the sync service before each test keeps a sync begun earlier from running on
        // into this test's counts.
        SyncService.stop()
    }

    @Test
    fun tableSyncSavesTheUsersRowsAndLaterDeletions() {
        // The access token is kept for the DELETE below, which must act as this user; signing in
        // before openEvent lets the sync it waits for fetch the user's own rows.
        val token = SyncFlows.signIn("ada@example.com")
        SyncFlows.openEvent()
        // Ada's own rows were not in the downloaded database; the down sync brings them.
        assertEquals(2L, SyncObject.getCount(Contact::class.java))
        assertEquals(1L, SyncObject.getCount(CompassItem::class.java, "oid = ?", "note-ada-1"))
        // The sync must also notify observers of the contacts entity URI of this event, not only
        // write the rows.
        assertTrue(SyncFlows.notified(EventContentProvider.buildEntityUri(HARBOR, "contacts").build()))

        // The note is deleted on the server directly over HTTP, past the app, so only a later down
        // sync can remove the local copy.
        SyncFlows.call("DELETE", "api/client/v3/events/$HARBOR/notes/note-ada-1", token)
        // No sync starts by itself after the server change, so one is started by hand and awaited
        // before the count is read again.
        SyncService.start()
        SyncFlows.awaitSync()
        assertEquals(0L, SyncObject.getCount(CompassItem::class.java, "oid = ?", "note-ada-1"))
    }

    @Test
    fun openingAnotherEventDuringASyncSyncsThatOne() {
        // Both events are signed in to and opened once, with their syncs awaited, so both appear
        // in the directory that the taps below use.
        SyncFlows.signIn("ada@example.com", "ev-expo")
        RestFlows.openEvent("Partner Expo", "EXPO-7Q")
        RestFlows.openEvent("Harbor Tech Summit")
        SyncFlows.awaitSync()
        SyncFlows.signIn("ada@example.com")
        val app = RuntimeEnvironment.getApplication()
        val directory = RestFlows.launcher()
        // Each tap only records the intent of the activity it would start; nextStartedActivity
        // takes that intent off the queue without running it, so both openings can be created back
        // to back below.
        val openings = listOf("Harbor Tech Summit", "Partner Expo").map { Screen.tap(directory, it); shadowOf(app).nextStartedActivity }
        // Clearing the recorded notifications makes the check below see only what these two
        // openings cause.
        shadowOf(app.contentResolver).notifiedUris.clear()
        // Partner Expo opens while the sync of Harbor, with Ada's rows to fetch, still runs.
        openings.forEach { Robolectric.buildActivity(EventOpeningActivity::class.java, it).create() }
        SyncFlows.awaitSync()
        // The later of the two openings must end up selected, even though it began while the
        // earlier event's sync was still running.
        assertEquals("ev-expo", Event.getSelectedEventOid())
        assertTrue(SyncFlows.notified(AppContentProvider.getEventUri(Event.getSelectedEvent())))
        assertEquals(0L, SyncObject.getCount(Contact::class.java))
    }

    @Test
    fun theOpenGuideShowsWhatASyncBrings() {
        // Opened without a sign-in, so its first sync has no user rows and the guide shows no
        // contacts card.
        val guide = RestFlows.openEvent("Harbor Tech Summit")
        SyncFlows.awaitSync()
        // A lambda, so each call reads the view model's current cards; orEmpty turns a list not
        // yet set into an empty one.
        val cards = { GuideFlows.viewModel(guide).cards.get().orEmpty().map { it.id } }
        // The card ids are passed as the failure message, so a failing run shows what the guide
        // did show.
        assertFalse(cards().toString(), cards().contains(R.id.contacts_card))
        // Signing in syncs the event again; the guide that stays open shows Ada's contacts and notes without resuming.
        SyncFlows.signIn("ada@example.com")
        SyncFlows.awaitSync()
        // The cards can update after the sync has ended, so RestFlows.waitFor polls for both until
        // it gives up.
        assertTrue(cards().toString(), RestFlows.waitFor { cards().containsAll(listOf(R.id.contacts_card, R.id.notes_card)) })
    }

    @Test
    fun eventSyncRefreshesTheSelectedEvent() {
        // No sign-in here; the event sync alone has to write the has_hidden_events_in_public app
        // setting and announce the selected event's URI.
        SyncFlows.openEvent()
        assertEquals("true", AppSetting.settingValueForName("has_hidden_events_in_public"))
        assertTrue(SyncFlows.notified(AppContentProvider.getEventUri(Event.getSelectedEvent())))
    }

    @Test
    fun notificationSyncStoresUnreadMessagesAndTheBadgeCountsThem() {
        SyncFlows.signIn("ada@example.com")
        val guide = SyncFlows.openEvent()
        // Signed in, the notification sync also keeps the message addressed to this user, so three
        // are unread; signed out, SyncRulesTest sees two.
        assertEquals(3L, SyncObject.getCount(Notification::class.java, "notification_state = ?", "UNREAD"))
        // One second after the latest received message; messages saved in the same millisecond tie on received_at.
        val latest = NotificationSync.latestEventMessage!!.createdAt
        // For example, a latest message created at 10:15:30.200 UTC must leave the REST form of
        // 10:15:31.200 as the setting.
        assertEquals(DateUtility.formatDatetimeForRESTURL(Date(latest.time + 1000)),
            EventSetting.settingValueForName("notificationLastSyncDate"))
        // single() also checks that the open guide has exactly one badge view, whose only text
        // must be the unread count.
        val badge = Screen.views(guide.window.decorView).filterIsInstance<BaseDrawerOrBottomNavActivity.BadgeActionView>().single()
        assertEquals(listOf("3"), Screen.texts(badge))
    }

    @Test
    fun pushTokenRegistersAndAPushedMessageIsShown() {
        SyncFlows.openEvent()
        val app = RuntimeEnvironment.getApplication()
        // Clearing the default preferences means the registration check below starts from empty
        // preferences rather than from what the opening stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        // Checks that the manifest sends the Firebase MESSAGING_EVENT intent to
        // SnsListenerService, so the calls below go to the service the platform would pick.
        assertEquals(SnsListenerService::class.java.name, app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)?.serviceInfo?.name)
        val service = Robolectric.setupService(SnsListenerService::class.java)
        service.onNewToken("fresh-token")
        // Registration after a new token does not finish within onNewToken, so the test polls
        // until the provider reports it before reading the stored apid.
        SyncFlows.waitFor { SnsPushProvider(app).isRegistered() }
        assertTrue(SnsPushProvider(app).isRegistered())
        assertTrue(AppSetting.settingValueForName("apid").startsWith("apid-"))

        // A data-only message for this event; its message text has to reach the EXTRA_TEXT of a
        // posted system notification.
        service.onMessageReceived(RemoteMessage(mapOf("event_oid" to HARBOR, "oid" to "n-push",
            "message" to "Doors close at six.", "nx" to "nx://guide")))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString() }
        assertTrue(shown.toString(), shown.contains("Doors close at six."))
    }
}
