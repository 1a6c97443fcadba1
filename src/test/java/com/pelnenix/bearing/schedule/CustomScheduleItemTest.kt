package com.pelnenix.bearing.schedule

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemDialogFragment
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemData
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Reminder
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.TimeZone

/** The custom schedule item dialog of My Schedule: add, edit, and the refusals with their messages. */
@RunWith(RobolectricTestRunner::class)
class CustomScheduleItemTest {
    /**
     * A getter, so the application is read from the Robolectric environment on each use rather
     * than once when the test instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StandIns.use()

    private fun mySchedule(email: String?): Activity {
        email?.let { ScheduleFlows.signIn(it) }
        ScheduleFlows.openGuide()
        return Screen.start(IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://mySchedule"))
    }

    /** The item dialog last opened. */
    private lateinit var edit: Dialog

    /**
     * Stores the latest shown dialog in edit and returns it. Called before the wanted dialog
     * shows, it would capture an earlier one.
     */
    private fun opened() = ShadowDialog.getLatestDialog().also { edit = it }

    /**
     * Clicks a view inside the stored dialog by id. It then calls Screen.settle, so the next step
     * runs after the click has been handled.
     */
    private fun tap(id: Int) {
        edit.findViewById<android.view.View>(id).performClick()
        Screen.settle()
    }

    private fun type(id: Int, text: String) = edit.findViewById<EditText>(id).setText(text)

    private fun text(id: Int) = edit.findViewById<android.widget.TextView>(id).text.toString()

    /**
     * Maps each adapter position to its ScheduleListItemData name. The cast throws if the adapter
     * holds any other item type.
     */
    private fun rows(screen: Activity) = screen.findViewById<ListView>(R.id.schedule_list).adapter
        .let { a -> (0 until a.count).map { (a.getItem(it) as ScheduleListItemData).name } }

    /** The activities the screen started for a result, by class name. */
    private fun startedForResult(screen: Activity) =
        generateSequence { shadowOf(screen).nextStartedActivityForResult }.map { it.intent }.toList()

    /**
     * Null when no toast has been shown. Only the newest toast's text is returned, so an earlier
     * message is replaced by any later one.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** Schedule items the backend shares with [email]. */
    private fun backendItems(email: String): String {
        // Reads the schedule item changes from zero using the given user's access token. It
        // returns the second element of the pair from RestFlows.get, so callers can search it as
        // plain text.
        return RestFlows.get("api/client/v3/events/ev-harbor/down_sync/schedule_items/changes?since=0&psince=0", RestFlows.accessTokenOf("ev-harbor", email)).second
    }

    @Test
    fun addsAnItemWithAnInviteeAndAReminder() {
        val screen = mySchedule("ada@example.com")
        // Built in the event's zone so the date picker gets tomorrow's event-local year, month and
        // day. Calendar months are zero-based, as DatePickerDialog.updateDate expects.
        val tomorrow = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin")).apply { add(Calendar.DATE, 1) }
        val spinner = screen.findViewById<Spinner>(R.id.schedule_date_spinner)
        // A Spinner reports selections on a later layout pass, so the listener is also called
        // directly to switch to page 2 now.
        spinner.setSelection(2)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 2, 0)
        // check throws IllegalStateException, failing the test, when Screen.tap reports that it
        // tapped nothing.
        check(Screen.tap(screen, app.getString(R.string.schedule_screen_add_item)))
        opened()
        type(R.id.dialog_my_schedule_event_name, "Harbor walk")
        // The start-date tap opens a DatePickerDialog, which becomes the latest dialog. edit still
        // refers to the item dialog because opened() is not called again.
        tap(R.id.my_schedule_event_start_date)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(tomorrow[Calendar.YEAR], tomorrow[Calendar.MONTH], tomorrow[Calendar.DATE])
            getButton(Dialog.BUTTON_POSITIVE).performClick()
        }
        Screen.settle()
        edit.findViewById<Spinner>(R.id.my_schedule_event_reminder_time).apply {
            // Reminder position 3 is the choice the last assertion ties to a reminder fifteen
            // minutes before the start.
            setSelection(3)
            onItemSelectedListener!!.onItemSelected(this, null, 3, 0)
        }
        tap(R.id.my_schedule_event_invitees)
        // Draining the started-for-result queue, first throws NoSuchElementException if the
        // invitees tap started no attendee picker.
        val picker = startedForResult(screen).first { it.component?.className?.endsWith("AttendeePickerActivity") == true }
        val grace = SyncObject.findFirstByOid(Attendee::class.java, "at-grace")!!
        // Delivers the picker's result to the screen with the chosen attendee in the
        // selectedAttendees extra.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("selectedAttendees", arrayListOf(grace)))
        Screen.settle()
        assertEquals("Grace Hopper", text(R.id.my_schedule_event_invitees))
        tap(R.id.dialog_my_schedule_custom_event_button_submit)

        // Polls the backend with the invitee's token; the name appearing there shows the item was
        // uploaded and shared with that invitee.
        assertTrue(RestFlows.waitFor { backendItems("grace@example.com").contains("Harbor walk") })
        assertFalse(edit.isShowing)
        assertEquals(listOf("Harbor walk"), rows(screen))
        val item = SyncObject.findByCriteria(ScheduleItem::class.java, "name", listOf("Harbor walk")).single()
        // Start minus the reminder's fire time must be 15 × 60 000 = 900 000 ms, a reminder
        // fifteen minutes ahead.
        assertEquals(15 * 60_000L, item.startDatetime.time - Reminder.reminderForOid(item.oid)!!.fireDate.time)
    }

    @Test
    fun editingLoadsTheItemAndUpdatesIt() {
        val screen = mySchedule("ada@example.com")
        // Clicks the row by position with a null view; indexOf gives -1 when the row is absent.
        screen.findViewById<ListView>(R.id.schedule_list).performItemClick(null, rows(screen).indexOf("Coffee chat"), 0)
        Screen.settle()
        opened()
        // Editing an existing item first fills the dialog with its stored name and invitees.
        assertEquals("Coffee chat", text(R.id.dialog_my_schedule_event_name))
        assertEquals("Ada Lovelace", text(R.id.my_schedule_event_invitees))
        type(R.id.dialog_my_schedule_event_name, "Coffee and compilers")
        tap(R.id.dialog_my_schedule_custom_event_button_submit)
        assertEquals(app.getString(R.string.schedule_new_schedule_item_appointment_updated), toast())
        // si-coffee is the oid of the preloaded row; the rename is read back from the local store.
        assertEquals("Coffee and compilers", SyncObject.findFirstByOid(ScheduleItem::class.java, "si-coffee")!!.name)
        assertTrue(rows(screen).contains("Coffee and compilers"))
        assertTrue(RestFlows.waitFor { backendItems("grace@example.com").contains("Coffee and compilers") })
    }

    @Test
    fun eachRefusalGivesItsMessage() {
        // Opened logged out. The cast is needed because the last step shows the dialog fragment
        // through supportFragmentManager.
        val screen = mySchedule(null) as FragmentActivity
        check(Screen.tap(screen, app.getString(R.string.schedule_screen_add_item)))
        opened()
        // Submitting with an empty name gives the missing-title message.
        tap(R.id.dialog_my_schedule_custom_event_button_submit)
        assertEquals(app.getString(R.string.schedule_new_schedule_item_activity_title_missing_alert_message), toast())
        // Logged out, the invitees tap refuses with a toast instead of opening the picker, and the
        // dialog stays open.
        tap(R.id.my_schedule_event_invitees)
        assertEquals(app.getString(R.string.schedule_new_schedule_item_invitee_alert_message), toast())
        assertTrue(edit.isShowing)

        ScheduleFlows.signIn("katherine@example.com")
        tap(R.id.my_schedule_event_invitees)
        // For this user the invitees tap shows a dialog whose text includes the removed-from-event
        // message.
        assertTrue(Screen.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(app.getString(R.string.schedule_screen_removed_from_event)))

        ScheduleFlows.signIn("ada@example.com")
        // A native appointment starting in one hour and ending in two, in event-local time.
        ScheduleFlows.sql("INSERT INTO schedule_items(oid, name, start_datetime, end_datetime, appointment_type, status) VALUES ('si-big', 'Big meeting', ?, ?, 'native', 'added')",
            ScheduleFlows.at(60), ScheduleFlows.at(120))
        // Nine pending non-organizer invitees on si-big; with them the invitees tap reports the
        // maximum-reached message.
        for (i in 1..9) {
            ScheduleFlows.sql("INSERT INTO attendees(oid, ident, first_name) VALUES (?, ?, ?)", "at-$i", "id-$i", "Guest $i")
            ScheduleFlows.sql("INSERT INTO schedule_item_invitees(oid, schedule_item_oid, ident, is_organizer, state) VALUES (?, 'si-big', ?, 0, 'pending')", "inv-$i", "id-$i")
        }
        // Shows the edit dialog for si-big directly by oid, without going through the list.
        EditCustomScheduleItemDialogFragment.show(screen.supportFragmentManager, Event.getSelectedEvent()!!, "si-big")
        Screen.settle()
        opened()
        assertEquals("Big meeting", text(R.id.dialog_my_schedule_event_name))
        tap(R.id.my_schedule_event_invitees)
        assertEquals(app.getString(R.string.schedule_add_invitees_errors_max_reached), toast())
        // The queue was not drained earlier in this test, so this shows that no tap in the test
        // started the picker.
        assertTrue(startedForResult(screen).none { it.component?.className?.endsWith("AttendeePickerActivity") == true })
    }
}
