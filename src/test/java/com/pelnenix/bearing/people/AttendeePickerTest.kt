/*
 * Drives the attendee picker through the group-message and appointment entry points and checks
 * which names a search lists, which chips show and what the picker returns. search types into the
 * field, lets the main looper settle and reads the visible contact-name rows; chips reads the
 * chips in the attendees field. The assertions rely on chosen attendees and the signed-in user
 * being left out of search results.
 */
package com.pelnenix.bearing.people

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.google.android.material.chip.Chip
import com.pelnenix.bearing.R
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.messaging.util.MessagingHelper
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class AttendeePickerTest {

    @Before
    fun setUp() = StandIns.use()

    private fun search(picker: Activity, text: String): List<String> {
        picker.findViewById<EditText>(R.id.search_field).setText(text)
        Screen.settle()
        // Only rows currently shown count, so hidden name views inside the list are not reported
        // as results.
        return Screen.views(picker.findViewById<View>(R.id.recycler_view))
            .filter { it.id == R.id.cc_my_contact_contact_name && it.isShown }.map { (it as android.widget.TextView).text.toString() }
    }

    private fun chips(picker: Activity) = Screen.views(picker.findViewById(R.id.attendees_field)).filterIsInstance<Chip>()

    @Test
    fun groupMessagePickerSearchesChoosesAndReturnsAttendees() {
        PeopleFlows.signIn("ada@example.com")
        val guide = PeopleFlows.openEvent()
        MessagingHelper.openGroupMessagePicker(guide, "m-grace")
        val picker = Screen.followStartedActivities(guide)

        // The picker opens with m-grace already chosen, so one chip exists before any search.
        assertEquals(listOf("Grace Hopper"), chips(picker).map { it.text.toString() })
        // A one-letter query lists no one, while the two-letter query below finds a match.
        assertEquals(listOf<String>(), search(picker, "k"))
        assertEquals(listOf("Katherine Johnson PhD"), search(picker, "ka"))
        assertEquals("the user is never listed", listOf<String>(), search(picker, "ov"))
        assertEquals("chosen ones are not listed", listOf<String>(), search(picker, "gr"))

        search(picker, "ka")
        check(Screen.tap(picker, "Katherine Johnson PhD"))
        // The list row shows the suffix "PhD", but the chip holds the name without it.
        assertEquals(listOf("Grace Hopper", "Katherine Johnson"), chips(picker).map { it.text.toString() })
        // Removing the first chip frees that attendee, so the next search lists them again.
        chips(picker).first().performCloseIconClick()
        Screen.settle()
        assertEquals(listOf("Grace Hopper"), search(picker, "gr"))

        picker.onOptionsItemSelected(RoboMenuItem(android.view.Menu.FIRST))
        val result = shadowOf(picker).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Only id-kath is returned because the chip of the preselected attendee was removed.
        assertEquals(listOf("id-kath"), result.getParcelableArrayListExtra<Attendee>("selectedAttendees")!!.map { it.ident })
    }

    @Test
    fun immutableAttendeesKeepTheirChipAndAnAppointmentStopsAtNine() {
        PeopleFlows.signIn("ada@example.com")
        val guide = PeopleFlows.openEvent()
        val grace = SyncObject.findFirstByField(Attendee::class.java, "ident", "id-grace")!!
        // Eight references to the same attendee fill eight chips, and none of them shows a close
        // icon.
        val eight = Array(8) { grace }
        val picker = Screen.start(AttendeePickerActivity.buildAttendeePickerIntent(guide,
            AttendeePickerViewModel.Type.APPOINTMENT, eight, arrayListOf()))

        assertEquals(8, chips(picker).size)
        assertEquals(false, chips(picker).any { it.isCloseIconVisible })
        assertEquals(listOf<String>(), search(picker, "gr"))
        search(picker, "ka")
        check(Screen.tap(picker, "Katherine Johnson PhD"))
        // After the ninth choice the search field's input type is 0 (InputType.TYPE_NULL), so
        // nothing more can be typed.
        assertEquals(0, picker.findViewById<EditText>(R.id.search_field).inputType)
    }
}
