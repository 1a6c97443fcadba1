/*
 * Tests the visibility request chain for a hidden attendee. chain() links
 * RequireVisibleRequestHandler to PromptVisibleRequestHandler and then to
 * MakeVisibleRequestHandler. A run ends in one of three ways: the action broadcast goes straight
 * out, a confirmation dialog shows, or the user is made visible while spinner and action
 * broadcasts are sent. Results are checked through the broadcast list, the latest dialog and a
 * fresh read of the id-alan attendee row.
 */
package com.pelnenix.bearing.people

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.pelnenix.bearing.R
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.util.request.AttendeeVisibilityActionRequest
import com.pelnenix.bearing.client.util.requesthandler.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VisibilityTest {
    private val send = "com.pelnenix.visibilitySendMessage"

    @Before
    fun setUp() = StandIns.use()

    /**
     * The order is fixed: the visibility check first, then the prompt, then the backend change.
     */
    private fun chain() = RequireVisibleRequestHandler(PeopleFlows.EVENT).apply {
        successorRequest = PromptVisibleRequestHandler().apply { successorRequest = MakeVisibleRequestHandler(PeopleFlows.EVENT) }
    }

    /**
     * Read from the database on each call, so assertions see the latest stored visibility.
     */
    private fun alan() = SyncObject.findFirstByField(Attendee::class.java, "ident", "id-alan")!!

    /**
     * Returns null unless the latest dialog is an AlertDialog that is still showing.
     */
    private fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    @Test
    fun aHiddenUserConfirmsTheDialogBecomesVisibleAndTheMessageGoesThrough() {
        PeopleFlows.signIn("alan@example.com")
        PeopleFlows.openEvent()
        val broadcasts = PeopleFlows.listen(send, "com.pelnenix.visibilityStartSpinner")
        chain().executeRequest(AttendeeVisibilityActionRequest(send, "ch-1"))
        Screen.settle()
        // A send-message action shows the messaging body text in the dialog.
        assertTrue(Screen.texts(dialog()!!.window!!.decorView)
            .contains(RuntimeEnvironment.getApplication().getString(R.string.messaging_hidden_profile_update_body)))
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(PeopleFlows.waitFor { send in broadcasts })
        // The start-spinner broadcast comes before the action broadcast.
        assertEquals(listOf("com.pelnenix.visibilityStartSpinner", send), broadcasts)
        assertTrue(alan().isVisibleOnAttendeeList)

        // now visible, the next action goes straight through
        broadcasts.clear()
        // A null second argument also goes through, and no dialog shows once the user is visible.
        chain().executeRequest(AttendeeVisibilityActionRequest(send, null))
        Screen.settle()
        assertEquals(listOf(send), broadcasts)
        assertEquals(null, dialog())

        // hiding again at the stand-in tells the callback and the local row
        var succeeded = false
        AttendeeVisibilityRequest(PeopleFlows.EVENT, object : AttendeeVisibilityRequest.IAttendeeVisibilityCallback {
            override fun onRequestStart() {}
            override fun onRequestSucceeded() { succeeded = true }
            override fun onRequestFailed() {}
        }).toggleShowOnAttendeeList(false, CoroutineScope(Dispatchers.IO))
        assertTrue(PeopleFlows.waitFor { succeeded })
        assertFalse(alan().isVisibleOnAttendeeList)
    }

    @Test
    fun cancellingChangesNothingAndAFailedRequestOnlyStopsTheSpinner() {
        PeopleFlows.signIn("alan@example.com")
        PeopleFlows.openEvent()
        val broadcasts = PeopleFlows.listen(send, "com.pelnenix.visibilityStartSpinner", "com.pelnenix.visibilityFinishSpinner")
        chain().executeRequest(AttendeeVisibilityActionRequest("com.pelnenix.visibilityLikePost", null))
        Screen.settle()
        // A like-post action shows the activity feed body instead of the messaging one.
        assertTrue(Screen.texts(dialog()!!.window!!.decorView)
            .contains(RuntimeEnvironment.getApplication().getString(R.string.activity_feed_hidden_profile_update_body)))
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Screen.settle()
        // Cancelling sends no broadcast and leaves the user hidden.
        assertEquals(listOf<String>(), broadcasts)
        assertFalse(alan().isVisibleOnAttendeeList)

        // signed out at the backend: the request fails
        com.pelnenix.bearing.client.model.User.getInstance().saveAccessTokenFromSecureLogin(com.pelnenix.bearing.client.model.AccessTokenInfo("{}"), PeopleFlows.EVENT)
        // MakeVisibleRequestHandler runs on its own here, without the check and prompt handlers.
        MakeVisibleRequestHandler(PeopleFlows.EVENT).executeRequest(AttendeeVisibilityActionRequest(send, null))
        assertTrue(PeopleFlows.waitFor { "com.pelnenix.visibilityFinishSpinner" in broadcasts })
        // On failure the spinner only starts and stops; the action broadcast is never sent.
        assertEquals(listOf("com.pelnenix.visibilityStartSpinner", "com.pelnenix.visibilityFinishSpinner"), broadcasts)
        assertFalse(alan().isVisibleOnAttendeeList)
    }
}
