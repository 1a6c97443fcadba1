/*
 * Checks that notes written locally reach the hub and come back. Each test signs in, opens the
 * event and writes a CompassItem note. It then polls the down sync's changes list and the local
 * table until they agree.
 */
package com.pelnenix.bearing.notes

import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.createOrUpdate
import com.pelnenix.bearing.client.model.deleteWork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    /**
     * The access token from sign-in, used to read the down sync as that user.
     */
    private lateinit var token: String

    @Before
    fun openHarbor() {
        StandIns.use()
        token = RestFlows.signIn("ev-harbor").getAccessToken()
        RestFlows.openEvent("Harbor Tech Summit")
    }

    /**
     * A note attached to the keynote activity; no oid is set here.
     */
    private fun note(text: String) = CompassItem().apply {
        put("share_type", "NOTE"); put("content", text)
        put("entity_table_name", "activities"); put("entity_record_oid", "s-keynote")
    }

    /**
     * Finds the local note by its content, or null once it is gone.
     */
    private fun local(text: String) = SyncObject.findFirstByCriteria(CompassItem::class.java, "content = ?", text)

    /** The user's rows of compass_items (here only notes), as the down sync's changes_url gives them. */
    private fun serverNotes() = RestFlows.get("api/client/v3/events/ev-harbor/down_sync/compass_items/changes?since=0&psince=0", token).second

    @Test
    fun noteIsAddedUpdatedAndDeletedAtTheHub() {
        note("Bring a charger").createOrUpdate()
        // The hub's answer gives the local note the server's oid.
        assertTrue(RestFlows.waitFor { local("Bring a charger")?.oid?.startsWith("note-") == true })
        val saved = local("Bring a charger")!!
        assertTrue(serverNotes().contains("Bring a charger"))

        // Changes the saved row, which already carries the hub's oid.
        saved.put("content", "Bring two chargers")
        saved.createOrUpdate()
        assertTrue(RestFlows.waitFor { serverNotes().contains("Bring two chargers") })

        saved.deleteWork()
        // Deleting must drop the oid from the hub's changes and the row from the local table.
        assertTrue(RestFlows.waitFor { !serverNotes().contains(saved.oid) })
        assertEquals(null, local("Bring two chargers"))
    }

    @Test
    fun noteTheHubDoesNotKnowIsDroppedLocally() {
        // Saved locally with an oid the hub has never issued, so the update has nothing to match.
        val stale = note("Old oid").apply { oid = "note-unknown"; save() }
        stale.createOrUpdate()
        // The note is removed locally rather than kept or sent as new.
        assertTrue(RestFlows.waitFor { local("Old oid") == null })
        assertFalse(serverNotes().contains("Old oid"))
    }
}
