/*
 * Tests the guide's cards by driving GuideFlows: sign in, open the guide, then rewrite the event
 * database with SQL so sessions and schedule items sit a set number of minutes from
 * GuideFlows.now. Each card is then read again from GuideCardsProvider by its view id after every
 * change. items flattens card contents to their models, and names turns those models into display
 * names or class names for comparison. Actions are checked through the Intent a tap or footer
 * starts; click and footer drain earlier started activities first, so the returned one belongs to
 * that tap.
 */
package com.pelnenix.bearing.guide

import android.accounts.Account
import android.accounts.AccountManager
import android.content.SyncAdapterType
import android.provider.ContactsContract
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.cvent.analytics.CoreAnalytics
import com.pelnenix.bearing.R
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventguide.guide.view.HorizontalListContent
import com.pelnenix.bearing.client.eventguide.guide.view.VerticalListContent
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.DatedViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.MapActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PollActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SurveyActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ViewAllContactsViewModel
import com.pelnenix.bearing.guide.GuideFlows.at
import com.pelnenix.bearing.guide.GuideFlows.card
import com.pelnenix.bearing.guide.GuideFlows.click
import com.pelnenix.bearing.guide.GuideFlows.items
import com.pelnenix.bearing.guide.GuideFlows.sql
import com.pelnenix.bearing.guide.GuideFlows.str
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** The rules of each guide card and the actions on it, on the stand-in's event with rows moved in time. */
@RunWith(RobolectricTestRunner::class)
class GuideCardsTest {
    /**
     * The ten cards checked for being empty when no event has been opened.
     */
    private val ids = listOf(R.id.happening_now_card, R.id.up_next_card, R.id.recent_session_card, R.id.build_schedule_card,
        R.id.featured_sessions_card, R.id.featured_speakers_card, R.id.featured_sponsors_card, R.id.event_survey_card,
        R.id.notes_card, R.id.contacts_card)

    @Before
    fun setUp() = StandIns.use()

    /** Ada signed in and the guide open, with her keynote and coffee chat moved to minutes from now. */
    private fun adaWith(keynote: Int, coffee: Int, length: Int = 30) = GuideFlows.run {
        signIn("ada@example.com")
        openGuide().also {
            moveSession("s-keynote", keynote, length)
            // The coffee chat is a schedule item with its own times. With coffee = 600 and length
            // = 30 it starts 600 minutes from now and ends at 630.
            sql("UPDATE schedule_items SET start_datetime = ?, end_datetime = ? WHERE oid = 'si-coffee'", at(coffee), at(coffee + length))
        }
    }

    /**
     * Sets an activity's times. start = -10 with the default length of 30 puts it 10 minutes into
     * a session that ends 20 minutes from now.
     */
    private fun moveSession(oid: String, start: Int, length: Int = 30) =
        sql("UPDATE activities SET start_datetime = ?, end_datetime = ? WHERE oid = ?", at(start), at(start + length), oid)

    /**
     * People show by display name, dated rows by name, and any other model by its class name, so
     * an action tile reads as, for example, MapActionViewModel.
     */
    private fun names(id: Int) = items(card(id)).map { (it as? DatedViewModel)?.name ?: (it as? PersonViewModel)?.displayName ?: it?.javaClass?.simpleName }

    @Test
    fun `no selected event gives no cards`() {
        // No guide was opened in this test, so every card has null contents rather than an empty
        // list.
        ids.forEach { assertNull(card(it).contents) }
    }

    @Test
    fun `build schedule shows while the signed-in user has no item and opens the schedule`() {
        val guide = adaWith(keynote = 600, coffee = 600)
        // Both items are ten hours away, yet the user has them, so the card stays empty.
        assertNull(card(R.id.build_schedule_card).contents)
        sql("UPDATE schedule_items SET status = 'removed' WHERE oid = 'si-ada-keynote'")
        // Removing the keynote item still leaves the coffee invitation, so the card is still
        // empty.
        assertNull(card(R.id.build_schedule_card).contents)
        // Declining that invitation leaves the user with no item, and only then does the card show
        // its one button.
        sql("UPDATE schedule_item_invitees SET state = 'declined' WHERE oid = 'inv-coffee-ada'")
        val card = card(R.id.build_schedule_card)
        val button = str(R.string.card_build_schedule_logged_in_button)
        assertEquals(button, (items(card).single() as SimpleTextButtonViewModel).actionText)
        assertTrue(click(guide, card, button)!!.dataString!!.startsWith("nx://activities?tab="))
    }

    @Test
    fun `happening now shows one session with its poll and Live Q&A, concurrent ones as a text`() {
        // The keynote began ten minutes ago and runs twenty more; the coffee chat is ten hours
        // away.
        val guide = adaWith(keynote = -10, coffee = 600)
        // reload gives the cards in their shown order, which the index check below needs.
        val cards = GuideFlows.reload(guide)
        val now = cards.first { it.id == R.id.happening_now_card }
        assertEquals(listOf("ScheduleViewModel", "PollActionViewModel", "LiveQAActionViewModel"), items(now).map { it!!.javaClass.simpleName })
        assertEquals("Live poll", (items(now)[1] as PollActionViewModel).heading)
        assertEquals(0, cards.indexOf(now))

        // The user's item now points at the panel. Once moved to now, the panel shows as its
        // session alone, without the poll and Live Q&A.
        sql("UPDATE schedule_items SET activity_oid = 's-panel' WHERE oid = 'si-ada-keynote'")
        moveSession("s-panel", -10)
        val panel = GuideFlows.reload(guide).first { it.id == R.id.happening_now_card }
        assertEquals(listOf("Panel: Open Standards"), items(panel).map { (it as? DatedViewModel)?.name })

        // The coffee chat now starts five minutes ago and still ends 630 minutes ahead. Two items
        // therefore run at once, and the card shows one text whose footer opens the schedule.
        sql("UPDATE schedule_items SET start_datetime = ? WHERE oid = 'si-coffee'", at(-5))
        val concurrent = card(R.id.happening_now_card)
        assertTrue(items(concurrent).single() is SimpleTextActionViewModel)
        assertTrue(GuideFlows.footer(guide, concurrent)!!.dataString!!.contains("mySchedule"))
    }

    @Test
    fun `up next takes the next day's first session with its map, ties in start time as a text`() {
        // The keynote starts in 60 minutes and the coffee chat in 90, so the keynote comes first.
        val guide = adaWith(keynote = 60, coffee = 90)
        assertEquals(listOf("Opening Keynote: Shared Harbors", "MapActionViewModel"), names(R.id.up_next_card))
        // Drains activities started earlier so that nextStarted below gives the map's.
        while (GuideFlows.nextStarted() != null) Unit
        (items(card(R.id.up_next_card))[1] as MapActionViewModel).action(View(guide))
        assertEquals("nx://detail?tableName=locations&oid=loc-hall", GuideFlows.nextStarted()!!.dataString)
        // Moving the coffee chat to 60 ties it with the keynote's start, and the card falls back
        // to a text.
        sql("UPDATE schedule_items SET start_datetime = ? WHERE oid = 'si-coffee'", at(60))
        assertTrue(items(card(R.id.up_next_card)).single() is SimpleTextActionViewModel)
        // At 25 hours out neither item is shown, and the card is empty.
        moveSession("s-keynote", 25 * 60)
        sql("UPDATE schedule_items SET start_datetime = ? WHERE oid = 'si-coffee'", at(25 * 60))
        assertNull(card(R.id.up_next_card).contents)
    }

    @Test
    fun `recent session takes the last one with a survey in 12 hours, ties in end time as a text`() {
        // Both started 90 minutes ago and lasted 60, so they ended 30 minutes ago.
        adaWith(keynote = -90, coffee = -90, length = 60)
        val recent = card(R.id.recent_session_card)
        assertEquals(listOf("Opening Keynote: Shared Harbors", "SurveyActionViewModel"), names(R.id.recent_session_card))
        assertEquals("Keynote feedback", (items(recent)[1] as SurveyActionViewModel).heading)

        // Adds the panel to the user's schedule with its own survey, then ends it at the same
        // moment as the keynote, giving a tie in end time.
        sql("INSERT INTO schedule_items(oid, activity_oid, status) VALUES('si-ada-panel', 's-panel', 'added')")
        sql("INSERT INTO surveys(oid, name, survey_type, entity_table_name, entity_record_oid) VALUES('sv-panel', 'Panel feedback', 'STANDARD', 'activities', 's-panel')")
        moveSession("s-panel", -90, 60)
        assertTrue(items(card(R.id.recent_session_card)).single() is SimpleTextActionViewModel)

        // Both now ended 800 - 60 = 740 minutes ago, past 12 hours (720 minutes), so the card is
        // empty.
        moveSession("s-keynote", -800, 60)
        moveSession("s-panel", -800, 60)
        assertNull(card(R.id.recent_session_card).contents)
    }

    @Test
    fun `contacts lists accepted ones, fifteen and a view-all tile, and exports to the chosen account`() {
        GuideFlows.signIn("ada@example.com")
        val guide = GuideFlows.openGuide()
        // dropLast removes the trailing view-all tile, leaving the one accepted contact from the
        // event's data.
        assertEquals(listOf("Grace Hopper"), names(R.id.contacts_card).dropLast(1))
        assertEquals("nx://detail?tableName=contacts&oid=c-grace", click(guide, card(R.id.contacts_card), "Grace Hopper")!!.dataString)

        // Fifteen more accepted contacts, updated i minutes ago, bring the total to sixteen.
        for (i in 1..15) sql("INSERT INTO contacts(oid, first_name, last_name, status, updated_at) VALUES(?, 'P', ?, 'accepted', ?)", "c-$i", "$i", at(-i))
        val card = card(R.id.contacts_card)
        val strip = (card.contents!![0] as HorizontalListContent).items
        // Of sixteen contacts, the strip holds fifteen plus the view-all tile.
        assertEquals(16, strip.size)
        assertTrue(strip.last() is ViewAllContactsViewModel)
        assertEquals("nx://contacts", click(guide, card, str(R.string.card_contacts_footer))!!.dataString)
        assertEquals("nx://contacts", GuideFlows.footer(guide, card)!!.dataString)

        // Only the example.sync account type has a sync adapter for the contacts authority; the
        // second account is of another type.
        ShadowContentResolver.setSyncAdapterTypes(arrayOf(SyncAdapterType(ContactsContract.AUTHORITY, "example.sync", true, true)))
        val account = Account("ada@example.com", "example.sync")
        shadowOf(AccountManager.get(guide)).addAccount(account)
        shadowOf(AccountManager.get(guide)).addAccount(Account("ada", "example.mail"))
        click(guide, card, str(R.string.card_contacts_export_button))
        val dialog = (guide as FragmentActivity).supportFragmentManager.findFragmentByTag("centerFragment") as DialogFragment
        val list = (dialog.dialog as AlertDialog).listView
        assertEquals(2, list.count)
        // Picking the first entry must start the export with the account registered for contacts
        // sync.
        list.performItemClick(null, 0, 0)
        Screen.settle()
        val export = GuideFlows.nextStarted()!!
        assertEquals("nx://contactExport", export.dataString)
        assertEquals(account, export.getParcelableExtra<Account>("selectedAccount"))
    }

    @Test
    fun `notes shows the newest three but exports all, with its analytics, and a row opens its note`() {
        GuideFlows.signIn("ada@example.com")
        val guide = GuideFlows.openGuide()
        // Three notes updated one, two and three minutes ago, plus a deleted one updated now that
        // must not appear anywhere.
        for (i in 1..3) sql("INSERT INTO compass_items(oid, share_type, status, content, updated_at) VALUES(?, 'NOTE', 'added', ?, ?)", "n-$i", "Note $i", at(-i))
        sql("INSERT INTO compass_items(oid, share_type, status, content, updated_at) VALUES('n-gone', 'NOTE', 'deleted', 'Gone', ?)", at(0))
        val card = card(R.id.notes_card)
        // The card lists the newest three first and leaves out the deleted note.
        assertEquals(listOf("Note 1", "Note 2", "Note 3"), (card.contents!![0] as VerticalListContent).items.map { (it as DatedViewModel).name })

        CoreAnalytics.trackedFacts.clear()
        val chooser = click(guide, card, str(R.string.card_notes_export_button))!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Note 3") && text.contains("Ask about harbor data sets.") && !text.contains("Gone"))
        // The export counts four notes: the three added here plus the note already in the event's
        // data, whose text is checked above.
        assertEquals(4, CoreAnalytics.trackedFacts.single { it.type == "note_export" }.props["count"])

        val note = click(guide, card, "Note 1")!!
        assertEquals("nx://note?oid=n-1", note.dataString)
        assertTrue(note.hasExtra("compass_item_tag"))
    }

    @Test
    fun `survey hub opens its link, through the login dialog when login is needed`() {
        // Nobody signs in during this test, so the login setting decides whether the tap opens the
        // link.
        val guide = GuideFlows.openGuide()
        val button = str(R.string.card_survey_hub_button)
        val link = click(guide, card(R.id.event_survey_card), button)!!
        assertEquals(Intent.ACTION_VIEW, link.action)
        // The hub's link changed after the download; the event's sync brought the new one.
        assertTrue(link.dataString, link.dataString!!.endsWith("/surveys"))

        // With the surveyHubLoginRequired setting gone, the tap starts nothing and shows the
        // alertDialog fragment instead.
        sql("DELETE FROM event_settings WHERE name = 'surveyHubLoginRequired'")
        assertNull(click(guide, card(R.id.event_survey_card), button))
        assertNotNull((guide as FragmentActivity).supportFragmentManager.findFragmentByTag("alertDialog"))

        // Without a hub URL there is nothing to open, and the card has no contents.
        sql("DELETE FROM event_settings WHERE name = 'surveyHubUrl'")
        assertNull(card(R.id.event_survey_card).contents)
    }

    @Test
    fun `featured cards leave out ended sessions, lay out four speakers as one and a strip, and span an odd sponsor`() {
        val guide = GuideFlows.openGuide()
        // The lab ended 90 minutes ago (start -120, length 30) and drops out; the keynote is still
        // ahead and stays.
        moveSession("s-lab", -120)
        moveSession("s-keynote", 60)
        assertEquals(listOf("Opening Keynote: Shared Harbors", "The Web at Forty"), names(R.id.featured_sessions_card))
        // A language whose digits are not Latin ones still compares the stored datetimes.
        Locale.setDefault(Locale("ar", "EG"))
        assertEquals(listOf("Opening Keynote: Shared Harbors", "The Web at Forty"), names(R.id.featured_sessions_card))
        // Restores the default locale so later assertions compare texts in US English.
        Locale.setDefault(Locale.US)

        assertEquals(listOf("Elinor Ostrom", "Rosalind Franklin"), names(R.id.featured_speakers_card))
        assertEquals("nx://detail?tableName=people&oid=p-lin", click(guide, card(R.id.featured_speakers_card), "Elinor Ostrom")!!.dataString)
        // Two more featured people at positions 10 and 11, each presenting s-web, make four
        // featured speakers.
        for (i in 1..2) {
            sql("INSERT INTO people(oid, display_name, featured, position) VALUES(?, ?, '1', ?)", "p-$i", "Speaker $i", 9 + i)
            sql("INSERT INTO presenters(oid, person_oid, activity_oid) VALUES(?, ?, 's-web')", "pr-x$i", "p-$i")
        }
        // Removing this launch item removes the card's footer.
        sql("DELETE FROM launch_items WHERE oid = 'li-speakers'")
        val speakers = card(R.id.featured_speakers_card)
        // Four speakers are laid out as one on top and a strip of three.
        assertEquals(1, (speakers.contents!![0] as VerticalListContent).items.size)
        assertEquals(3, (speakers.contents!![1] as HorizontalListContent).items.size)
        assertNull(speakers.footer)

        assertEquals(listOf(1, 1), items(card(R.id.featured_sponsors_card)).map { (it as SponsorViewModel).gridColumnSpan })
        sql("INSERT INTO organizations(oid, name, asset_url, featured) VALUES('org-x', 'Xylo', 'x.png', '1')")
        sql("INSERT INTO organizations(oid, name, featured) VALUES('org-y', 'Yarn', '1')")
        // After the two inserts the card shows three sponsors, and the odd last one spans 2.
        assertEquals(listOf(1, 1, 2), items(card(R.id.featured_sponsors_card)).map { (it as SponsorViewModel).gridColumnSpan })
    }
}
