/*
 * Opens the recipients screen for a three-person conversation and checks the listed names, the
 * screen title and the hidden profile's avatar. The conversation comes from
 * MessagingHelper.processChannel, and its messaging_users array is passed to the screen as
 * attendee_list.
 */
package com.pelnenix.bearing.people

import com.pelnenix.bearing.R
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventguide.messaging.util.MessagingHelper
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.view.PersonAvatarPendingImageLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecipientListTest {

    @Before
    fun setUp() = StandIns.use()

    @Test
    fun conversationsPeopleAreListedSortedWithHiddenProfilesAsSuch() {
        PeopleFlows.signIn("ada@example.com")
        PeopleFlows.openEvent()
        val app = RuntimeEnvironment.getApplication()
        // One of the three oids has a hidden profile, and it is listed under the hidden-profile
        // string instead of a name.
        val conversation = runBlocking { MessagingHelper.processChannel(listOf("m-kath", "m-hidden", "m-grace")) }!!
        val screen = Screen.start(IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://recipients")
            .putExtra("attendee_list", conversation.getStringArray("messaging_users")))

        fun names() = Screen.views(screen.window.decorView).filter { it.id == R.id.cc_my_contact_contact_name && it.isShown }
            .map { (it as android.widget.TextView).text.toString() }
        // the rows are read while the event's first sync may still hold the database
        PeopleFlows.waitFor { names().isNotEmpty() }
        val names = names()
        // The hidden entry comes first, followed by the other two names.
        assertEquals(listOf(app.getString(R.string.attendee_detail_hidden_profile_name), "Grace Hopper", "Katherine Johnson"), names)
        assertEquals(app.getString(R.string.messaging_recipient_details), screen.title)
        // The hidden profile shows its avatar drawable, whatever number the build gives it
        val hidden = Screen.views(screen.window.decorView).filterIsInstance<PersonAvatarPendingImageLayout>().first()
        // The avatar drawable may load after the row appears, so the test waits for it.
        assertTrue(PeopleFlows.waitFor { hidden.imageView.drawable != null })
    }
}
