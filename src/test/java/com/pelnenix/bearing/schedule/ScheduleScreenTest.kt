/*
 * Checks the schedule screen's day pages, rows, banner texts, filter dialog and local-time switch,
 * then the SQL-building helpers beneath it. Each screen test follows the same steps: sign in, open
 * the guide, run an optional before block, then start the nx URL. Rows inserted in that block are
 * therefore present when the screen first queries. Expected day labels come from ScheduleFlows.at,
 * which offsets the current time in the event's zone, so the pages move with the real date. The
 * last test builds events from JSON and checks the UTC offset SQL fragment.
 */
package com.pelnenix.bearing.schedule

import android.app.Activity
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelnenix.bearing.R
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemData
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.getUtcOffsets
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import org.joda.time.DateTimeZone
import org.joda.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** The schedule screen (nx://activities, nx://mySchedule) as Ada sees it, and the query rules under it. */
@RunWith(RobolectricTestRunner::class)
class ScheduleScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Names of fixture sessions, in the order the row assertions expect them.
     */
    private val lab = "Hands-on Lab: Data Commons"
    private val keynote = "Opening Keynote: Shared Harbors"
    private val panel = "Panel: Open Standards"

    @Before
    fun setUp() = StandIns.use()

    /**
     * before runs after the guide opens and before the screen starts, so anything it inserts is
     * seen on the screen's first load.
     */
    private fun open(url: String, before: () -> Unit = {}): Activity {
        ScheduleFlows.signIn("ada@example.com")
        ScheduleFlows.openGuide()
        before()
        return show(url)
    }

    private fun show(url: String) = Screen.start(IntentBuilder().buildBaseActivityIntentFromNxUrl(app, url))

    /**
     * Each spinner entry as text: a day label, or the before-event or after-event page title.
     */
    private fun days(screen: Activity) = screen.findViewById<Spinner>(R.id.schedule_date_spinner).adapter
        .let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /**
     * Selects the page and calls the listener directly, since a Spinner only reports a selection
     * on a later layout pass. It then settles and returns the new page's rows.
     */
    private fun page(screen: Activity, index: Int): List<String?> {
        val spinner = screen.findViewById<Spinner>(R.id.schedule_date_spinner)
        spinner.setSelection(index)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, index, 0)
        Screen.settle()
        return rows(screen)
    }

    private fun rows(screen: Activity) = screen.findViewById<ListView>(R.id.schedule_list).adapter
        .let { a -> (0 until a.count).map { (a.getItem(it) as ScheduleListItemData).name } }

    /**
     * The first ten characters of the event-local timestamp are its yyyy-MM-dd date; for example,
     * -1440 minutes is yesterday.
     */
    private fun day(minutes: Int) = ScheduleFlows.at(minutes).substring(0, 10)

    /**
     * Formats a date as weekday, month and day in the device's default locale, the same form the
     * spinner shows.
     */
    private fun label(date: String) = org.joda.time.LocalDate.parse(date).toString("EEE, MMM d", Locale.getDefault())

    @Test
    fun pagesTheScheduleByDayAndShowsMySchedule() {
        val screen = open("nx://activities")
        // Three pages for yesterday, today and tomorrow in the event's zone. The rows shown before
        // any selection are today's.
        assertEquals(listOf(day(-1440), day(0), day(1440)).map(::label), days(screen))
        assertEquals(listOf(lab, keynote, panel), rows(screen))
        assertTrue(Screen.texts(screen).toString(), Screen.texts(screen).contains("Times are shown in Central European Standard Time"))
        assertEquals(listOf("The Web at Forty"), page(screen, 2))
        assertEquals(listOf("Welcome Reception"), page(screen, 0))
        // Ada's own session and the appointment she is invited to (another test may rename it).
        val mine = rows(show("nx://mySchedule"))
        // Two rows: the user's own session, listed first, and the appointment they are invited to.
        assertEquals(2, mine.size)
        assertEquals(keynote, mine[0])
    }

    @Test
    fun sessionsBeforeAndAfterTheEventHaveTheirOwnPages() {
        val screen = open("nx://activities") {
            // One session three days back and one three days ahead, both outside the three fixture
            // days. The early pair is cut to 19 characters, dropping the milliseconds.
            ScheduleFlows.sql("INSERT INTO activities(oid, name, start_datetime, end_datetime) VALUES ('s-early', 'Early Bird', ?, ?), ('s-late', 'Late Owl', ?, ?)",
                ScheduleFlows.at(-3 * 1440).take(19), ScheduleFlows.at(-3 * 1440 + 60).take(19), ScheduleFlows.at(3 * 1440), ScheduleFlows.at(3 * 1440 + 60))
        }
        val before = app.getString(R.string.schedule_schedule_before_event)
        val after = app.getString(R.string.schedule_schedule_after_event)
        // Out-of-range sessions add a before page at index 0 and an after page at index 4, with
        // the three days at 1 to 3.
        assertEquals(listOf(before) + listOf(day(-1440), day(0), day(1440)).map(::label) + after, days(screen))
        assertEquals(listOf("Early Bird"), page(screen, 0))
        // Early Bird is stored without milliseconds and still shows its times.
        val list = screen.findViewById<ListView>(R.id.schedule_list)
        assertTrue(list.adapter.getView(0, null, list).findViewById<TextView>(android.R.id.text2).text.contains(" - "))
        assertEquals(listOf("Late Owl"), page(screen, 4))
        // Today's page moved from index 1 to 2 because of the before page.
        assertEquals(listOf(lab, keynote, panel), page(screen, 2))
    }

    @Test
    fun filtersNarrowTheRowsAndNameThemInTheBanner() {
        // track_oid preselects a track filter. The before block bookmarks the panel and the lab.
        val screen = open("nx://activities?track_oid=tr-cloud") {
            ScheduleFlows.sql("INSERT INTO compass_items(oid, share_type, entity_table_name, entity_record_oid, status) VALUES ('b-1', 'BOOKMARK', 'activities', 's-panel', 'added'), ('b-2', 'BOOKMARK', 'activities', 's-lab', 'added')")
        }
        assertTrue(Screen.texts(screen).contains("Cloud"))
        // The lab drops out under the preselected track.
        assertEquals(listOf(keynote, panel), rows(screen))
        // The filter dialog: Cloud off, Bookmarked and the speaker Elinor Ostrom on.
        check(Screen.tap(screen, app.getString(R.string.schedule_screen_filter)))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item labels are collected so items can be clicked by text. Each click toggles, so
        // clicking the preselected track turns it off.
        val items = dialog.listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
        for (item in listOf("Tracks: Cloud", app.getString(R.string.schedule_filter_bookmarked), "Speakers: Elinor Ostrom"))
            dialog.listView.performItemClick(null, items.indexOf(item), 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screen.settle()
        // With the track off, the bookmark and speaker filters together leave only the panel, so
        // each active filter narrows the rows further.
        assertEquals(listOf(panel), rows(screen))
        // The banner names the active filters joined by a comma and a space.
        assertTrue(Screen.texts(screen).contains(app.getString(R.string.schedule_filter_bookmarked) + ", Elinor Ostrom"))
        // A search term's "OR" stays inside its clause: the keynote matches by name but ends before the time given.
        val search = ScheduleCriteriaHelper.Builder().listName("activity-tracks").searchTerm("Keynote").endTimeAfter(ScheduleFlows.at(3 * 1440)).build()
        assertEquals(0, app.contentResolver.query(search.listUri, null, search.selection, search.selectionArgs, null)!!.use { it.count })
    }

    @Test
    fun localTimeMovesSessionsToTheDevicesDay() {
        val screen = open("nx://activities")
        // Tapping the time zone banner switches to device time, and the banner then shows the
        // local-time label.
        check(Screen.tap(screen, "Times are shown in Central European Standard Time"))
        assertTrue(Screen.texts(screen).contains(app.getString(R.string.schedule_time_zone_local_label_title)))
        // The lab starts at midnight in Berlin; in the device's zone that may be the day before.
        val start = LocalDateTime.parse(day(0) + "T00:00").toDateTime(DateTimeZone.forID("Europe/Berlin"))
        val localDay = start.withZone(DateTimeZone.getDefault()).toLocalDate().toString()
        assertTrue(page(screen, days(screen).indexOf(label(localDay))).contains(lab))
    }

    @Test
    fun utcOffsetsFollowDaylightSavingWithinTheEvent() {
        // A minimal event in the Berlin zone, starting at 08:00 on its first day and ending at
        // 18:00 on its last.
        fun event(start: String, end: String) = Event.fromJSON(JSONObject().put("oid", "ev-x").put("time_zone", "Europe/Berlin")
            .put("start_date", start).put("end_date", end).put("start_datetime", "$start 08:00:00.000").put("end_datetime", "$end 18:00:00.000"))
        // A winter event crosses no daylight-saving change, so the result is one constant offset;
        // Berlin is UTC+1 in winter, hence -60 minutes.
        assertEquals("'-60 minutes' AS utc_offset", event("2026-12-01", "2026-12-03").getUtcOffsets())
        // Across the spring change the result is a CASE expression. Days before the event and its
        // first day get -60 minutes. The later two days and days after the event get -120 minutes.
        // ELSE gives 0 minutes.
        val spring = event("2026-03-28", "2026-03-30").getUtcOffsets()
        assertTrue(spring, spring.startsWith("CASE WHEN date(start_datetime) < '2026-03-28' THEN '-60 minutes'"))
        assertTrue(spring, spring.contains("BETWEEN '2026-03-28' AND '2026-03-28' THEN '-60 minutes'"))
        assertTrue(spring, spring.contains("BETWEEN '2026-03-29' AND '2026-03-30' THEN '-120 minutes'"))
        assertTrue(spring, spring.endsWith("> '2026-03-30' THEN '-120 minutes' ELSE '0 minutes' END AS utc_offset"))
    }
}
