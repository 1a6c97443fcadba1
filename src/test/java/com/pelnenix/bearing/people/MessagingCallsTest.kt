/*
 * Checks the messaging API and MessagingHelper against the backend; setUp signs in and opens the
 * event before every test. open runs MessagingHelper.processChannel to completion and returns the
 * conversation extras the tests read. The tests cover subscription and channel lookups, inbox
 * ordering, falling back to stored channels when offline, and blocking, including the false or
 * null results of failed calls.
 */
package com.pelnenix.bearing.people

import android.content.Context
import android.net.ConnectivityManager
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventguide.messaging.api.*
import com.pelnenix.bearing.client.eventguide.messaging.model.*
import com.pelnenix.bearing.client.eventguide.messaging.util.MessagingHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingCallsTest {

    @Before
    fun setUp() {
        StandIns.use()
        PeopleFlows.signIn("ada@example.com")
        PeopleFlows.openEvent()
    }

    private fun open(vararg oids: String) = runBlocking { MessagingHelper.processChannel(oids.toList()) }

    @Test
    fun conversationsOpenFromTheBackendAndTheInboxShowsNewestFirst() {
        val api = MessagingApiFactory.createMessagingAPI()
        val subscriptions = api.subscriptions!!
        assertEquals("targeted-m-ada", subscriptions.targetedChannel)
        assertEquals(setOf("m-ada", "m-grace"), subscriptions.channels["ch-ada-grace"]!!.users.map { it.oid }.toSet())
        // The user oids are passed in the reverse order and still resolve to the same channel.
        assertEquals("ch-ada-grace", api.requestChannel(listOf("m-grace", "m-ada"))!!.name)

        val conversation = open("m-grace")!!
        assertEquals("ch-ada-grace", conversation.getString("messaging_channel"))
        // messaging_users lists only the other member, not the signed-in m-ada.
        assertEquals(listOf("m-grace"), conversation.getStringArray("messaging_users")!!.toList())
        assertFalse(conversation.getBoolean("messaging_blocked"))
        assertTrue(MessagingHelper.hasExchangedMessages("m-grace"))
        assertTrue(api.carbonCopy("Hi", "m-ada", "Ada Lovelace", "m-grace", "Grace Hopper", "1700000000000"))

        fun message(at: Long, vararg to: String) = Message("ch", JSONObject().put("text", "t").put("sender_oid", "m-ada")
            .put("receiver_oids", JSONArray(to.toList())).put("send_date", at))
        val inbox = listOf(InboxItem(message(1, "m-grace")), InboxItem(message(3, "m-kath", "m-grace")), InboxItem(message(2, "m-grace")))
        // An inbox item's attendees are filled in after construction, so the test waits until
        // every item has them.
        assertTrue(PeopleFlows.waitFor { inbox.all { it.attendees != null } })
        val sorted = inbox.sorted()
        // sorted() puts the newest first: send dates 1, 3, 2 come back as 3, 2, 1.
        assertEquals(listOf(3L, 2L, 1L), sorted.map { it.message.sendDate })
        // The newest item's attendees are its two receivers, in the order asserted here rather
        // than the m-kath, m-grace order they were given in.
        assertEquals(listOf("Grace Hopper", "Katherine Johnson"), sorted.first().attendees!!.map { it.name })
    }

    @Test
    fun offlineTheStoredOneToOneChannelOpensEvenWhenAGroupSharesTheReceiver() {
        val api = MessagingApiFactory.createMessagingAPI()
        // The channel for m-grace and m-alan has three users, the signed-in member included.
        assertEquals(3, api.requestChannel(listOf("m-grace", "m-alan"))!!.users.size)
        // Called only for its side effect; the returned value is dropped.
        api.subscriptions
        assertFalse(MessagingHelper.hasExchangedMessages("m-alan"))

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network makes the app see itself as offline, so the API calls below
        // return null.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertNull(api.subscriptions)
        assertNull(api.requestChannel(listOf("m-grace")))
        // Offline, m-grace still opens the one-to-one ch-ada-grace, although the three-member
        // group also contains m-grace.
        assertEquals("ch-ada-grace", open("m-grace")!!.getString("messaging_channel"))
        // No messages have been exchanged with m-alan, so nothing opens for him offline.
        assertNull(open("m-alan"))
    }

    @Test
    fun aBlockedChannelOpensMarkedAsBlockedAndFailedCallsSayFalse() {
        val api = MessagingApiFactory.createMessagingAPI()
        assertTrue(api.block("ch-ada-grace", "m-grace", true))
        try {
            val conversation = open("m-grace")!!
            // messaging_blocking is set on the side that did the blocking, while messaging_blocked
            // stays false.
            assertTrue(conversation.getBoolean("messaging_blocking"))
            assertFalse(conversation.getBoolean("messaging_blocked"))
        } finally {
            // Unblocked in finally, so the check below sees an unblocked channel even if an
            // assertion above fails.
            api.block("ch-ada-grace", "m-grace", false)
        }
        assertFalse(open("m-grace")!!.getBoolean("messaging_blocking"))
        assertFalse(api.block("no-such-channel", "m-grace", true))
        // An empty message text makes carbonCopy return false.
        assertFalse(api.carbonCopy("", "m-ada", "Ada Lovelace", "m-grace", "Grace Hopper", "1"))
    }
}
