/*
 * Checks the rules the sync keeps when a table fails, a sync is stopped, an answer comes back
 * empty, or a transaction refuses. Failures are set up by adding names to
 * StandIns.backend.failingTables inside try/finally, so a failing test cannot leave them set for
 * the next one. syncDateWriter reads the updated_by column of the lastDownSyncUTC row straight
 * from SQLite. It gives null when the download wrote the date, "C" after a finished table sync,
 * and "none" when the row is absent. The last test calls executeInTransaction directly, with no
 * sync involved.
 */
package com.pelnenix.bearing.sync

import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.account.LoginLinkActivity
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType
import com.pelnenix.bearing.client.eventguide.sync.SyncService
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.EventSetting
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.util.db.DBTransaction
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the sync rests on: a failed table, an interrupted sync, an empty answer, the transaction. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {

    @Before
    fun setUp() {
        StandIns.use()
        SyncService.stop()
    }

    /** Who last wrote the down-sync date: null for the download, "C" for a table sync that finished. */
    private fun syncDateWriter(): String? =
        StorageManager.getInstance().getDatabase(DBContextType.EVENT)!!
            .rawQuery("SELECT updated_by FROM event_settings WHERE name = ?", arrayOf("lastDownSyncUTC"))
            .use { if (it.moveToFirst()) it.getString(0) else "none" }

    @Test
    fun aFailedTableKeepsTheSyncDateOnlyUntilASyncFinishes() {
        SyncFlows.signIn("ada@example.com")
        // Set before openEvent, so requests for the contacts table's changes already fail in the
        // very first sync; the finally clears it even when openEvent throws.
        StandIns.backend.failingTables.add("contacts")
        try {
            SyncFlows.openEvent()
        } finally {
            StandIns.backend.failingTables.clear()
        }
        assertEquals(0L, SyncObject.getCount(Contact::class.java))
        // Null means the date is still the one the download wrote: the failed table kept the sync
        // from recording its own.
        assertNull(syncDateWriter())

        // The next sync has nothing to fetch; the earlier failure must not hold its date back.
        SyncService.start()
        SyncFlows.awaitSync()
        assertEquals("C", syncDateWriter())
    }

    @Test
    fun aSyncWithoutASyncDateDownloadsTheEventAgain() {
        RestFlows.openEvent("Harbor Tech Summit")
        SyncFlows.awaitSync()
        // The keynote row is deleted locally and the sync date cleared, so the keynote coming back
        // later proves that the event was downloaded again rather than synced by changes.
        StorageManager.getInstance().getDatabase(DBContextType.EVENT)!!
            .execSQL("DELETE FROM activities WHERE oid = ?", arrayOf<Any?>("s-keynote"))
        EventSetting.saveSettingValueForName(null, "lastDownSyncUTC", true)
        // While the download's details fail, no date is kept, so the next sync still downloads.
        StandIns.backend.failingTables.add("event_details")
        try {
            // Again in try/finally, so the failing details never outlast this block.
            RestFlows.openEvent("Harbor Tech Summit")
            SyncFlows.awaitSync()
        } finally {
            StandIns.backend.failingTables.clear()
        }
        assertNull(EventSetting.settingValueForName("lastDownSyncUTC"))
        // Clearing the recorded notifications makes the later check see only what the final
        // opening announces.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).notifiedUris.clear()

        // Opening it again syncs it: the sync goes on, to the messages, once the new database is in place.
        RestFlows.openEvent("Harbor Tech Summit")
        SyncFlows.awaitSync()
        // The keynote is back from a fresh download, and two messages show that the sync went on
        // to notifications after the database was replaced.
        assertEquals(1L, SyncObject.getCount(Session::class.java, "oid = ?", "s-keynote"))
        assertEquals(2L, SyncObject.getCount(Notification::class.java))
        assertTrue(SyncFlows.notified(EventContentProvider.eventUri(SyncFlows.HARBOR).build()))
        assertNotNull(EventSetting.settingValueForName("lastDownSyncUTC"))
    }

    @Test
    fun anInterruptedSyncStopsAndALaterOneFinishes() {
        SyncFlows.openEvent()
        // Signing in syncs the event again for the user's rows; that sync is stopped at once.
        AuthenticationHelper.redirectToLoginPage(SyncFlows.HARBOR)
        // generateSequence drains every intent started so far, and last() keeps the most recent,
        // the sign-in page, which browse then completes as the user.
        val page = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.last()
        Robolectric.buildActivity(LoginLinkActivity::class.java, RestFlows.browse(page, "ada@example.com")).create()
        // Stopped right after the sign-in, so the sync it started ends before the contacts arrive.
        SyncService.stop()
        SyncFlows.awaitSync()
        assertEquals(0L, SyncObject.getCount(Contact::class.java))

        // A new sync after the stop must run to the end and bring both contacts, so the stopped
        // one left nothing that blocks later syncs.
        SyncService.start()
        SyncFlows.awaitSync()
        assertEquals(2L, SyncObject.getCount(Contact::class.java))
    }

    @Test
    fun anEmptyNotificationAnswerKeepsTheStoredMessagesAndDate() {
        SyncFlows.openEvent()
        // Signed out: the message addressed to one attendee stays away.
        assertEquals(2L, SyncObject.getCount(Notification::class.java))
        // The date kept by the first notification sync; a second sync with no newer messages must
        // leave it as it is.
        val date = EventSetting.settingValueForName("notificationLastSyncDate")

        SyncService.start()
        SyncFlows.awaitSync()
        assertEquals(2L, SyncObject.getCount(Notification::class.java))
        assertEquals(date, EventSetting.settingValueForName("notificationLastSyncDate"))
    }

    @Test
    fun aTransactionCommitsOnlyWhenItReturnsTrue() {
        // An event built locally from only an oid is selected before the EVENT database is used;
        // no download or sync takes part here.
        Event.setSelectedEvent(Event.fromJSON(JSONObject().put("oid", "ev-local")))
        val helper = StorageManager.getInstance().databaseQueryHelper
        // Each call inserts one notification row and then returns what result gives; the
        // assertions below expect a commit only on true.
        fun insert(oid: String, result: () -> Boolean) = helper.executeInTransaction(DBContextType.EVENT, DBTransaction { db ->
            db.execSQL("INSERT INTO notifications(oid) VALUES (?)", arrayOf<Any?>(oid))
            result()
        })
        assertTrue(insert("kept") { true })
        assertFalse(insert("refused") { false })
        // The thrown SyncException does not reach the test: executeInTransaction reports false and
        // keeps no row.
        assertFalse(insert("failed") { throw SyncException("broken") })
        // With no selection, findByCriteria lists every notification row, so only "kept" may
        // remain.
        assertEquals(listOf("kept"), SyncObject.findByCriteria(Notification::class.java, null, null as String?).map { it.oid })
    }
}
