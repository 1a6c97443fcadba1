/*
 * Checks the game tables behind GameContentProvider through the application's ContentResolver,
 * along with GameInfo's parse, load and end checks built on them. The first test runs one insert,
 * count, update and delete cycle for each table URI from GameContentProvider.getUri, where count
 * sees only rows whose event_oid is ev-harbor. The second test writes a parsed JSON game row,
 * loads it back by event oid, and reads its end state and formatted end.
 */
package com.pelnenix.bearing.game

import android.content.ContentValues
import android.database.sqlite.SQLiteException
import com.pelnenix.bearing.game.content.GameContentProvider
import com.pelnenix.bearing.game.model.GameInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameTest {
    /**
     * A getter, so each use asks the current Robolectric application for its resolver instead of
     * keeping one from construction.
     */
    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

    /**
     * Counts this event's rows in one table. The cursor must be non-null, and use closes it once
     * its count is read.
     */
    private fun count(table: String) =
        resolver.query(GameContentProvider.getUri(table), null, "event_oid = ?", arrayOf("ev-harbor"), null)!!.use { it.count }

    @Test
    fun providerServesItsSevenTables() {
        for (table in listOf("achievements", "categories", "game_info", "rule_actions", "player_progress", "player", "player_actions")) {
            val row = ContentValues().apply { put("event_oid", "ev-harbor") }
            // game_info keeps one row per event here. After one bulk row and one insert it still
            // counts 1, while the other tables count 2 + 1 = 3.
            val rows = if (table == "game_info") 1 else 2
            // The same ContentValues object fills every slot of the bulk array, and bulkInsert
            // must report each row as inserted.
            assertEquals(table, rows, resolver.bulkInsert(GameContentProvider.getUri(table), Array(rows) { row }))
            assertTrue(table, resolver.insert(GameContentProvider.getUri(table), row).toString().startsWith("content://"))
            assertEquals(table, if (table == "game_info") 1 else 3, count(table))
            val changed = ContentValues().apply { put("event_oid", "ev-other") }
            // With no selection the update touches every row. The asserted total means the table
            // held only this loop's rows, and moving them to ev-other leaves count at 0.
            assertEquals(table, if (table == "game_info") 1 else 3, resolver.update(GameContentProvider.getUri(table), changed, null, null))
            assertEquals(table, 0, count(table))
            assertTrue(table, resolver.delete(GameContentProvider.getUri(table), null, null) > 0)
        }
        // A database error reaches the caller rather than reading as nothing deleted.
        assertThrows(SQLiteException::class.java) { resolver.delete(GameContentProvider.getUri("player"), "no_such_column = 1", null) }
    }

    @Test
    fun gameInfoIsParsedLoadedAndTellsItsEnd() {
        val json = JSONObject().put("event_oid", "ev-harbor").put("enabled", true).put("ends_at", "2020-03-06T16:30:00.000Z")
            .put("end_date", "2020-03-06").put("end_time", "17:30:00").put("time_zone", "Europe/Berlin")
        resolver.insert(GameContentProvider.getUri("game_info"), GameInfo.parse(json))
        val game = GameInfo.load(resolver, "ev-harbor")!!
        assertTrue(game.hasEnded())
        assertEquals("Fri, Mar 6, 5:30 PM", game.formattedEndDate.replace("\u202F", " "))

        // json.put changes the same object, so this writes the same event again with an end far
        // ahead, and the next load must see the new row.
        resolver.insert(GameContentProvider.getUri("game_info"), GameInfo.parse(json.put("ends_at", "2999-01-01T00:00:00.000Z")))
        assertFalse(GameInfo.load(resolver, "ev-harbor")!!.hasEnded())
        // A game without an end time has not ended.
        assertFalse(GameInfo(ContentValues()).hasEnded())
    }
}
