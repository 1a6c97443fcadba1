/*
 * Runs MessagingService through its Messenger interface, with a second PubNub manager acting as
 * another member's device on the same channel. Each request is a numbered message whose replyTo is
 * the test's client Messenger, and every reply is copied into replies so tests can wait for a
 * given what code. The tests wait for local broadcasts before sending requests, publish from the
 * other device, and check replies, pending counts and the toolbar badge. Each test stops its extra
 * PubNub manager in finally, and tearDown destroys any service built by bind.
 */
package com.pelnenix.bearing.people

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.widget.TextView
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount
import com.pelnenix.bearing.client.eventguide.messaging.api.*
import com.pelnenix.bearing.client.eventguide.messaging.callback.SubPnCallback
import com.pelnenix.bearing.client.eventguide.messaging.model.*
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService
import com.pelnenix.bearing.client.eventguide.messaging.service.PubnubManager
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {
    private val ch = "ch-ada-grace"
    /**
     * Replies arrive on the main looper while the tests read them, so the list is synchronized and
     * codes() takes its lock.
     */
    private val replies = Collections.synchronizedList(mutableListOf<android.os.Message>())
    /**
     * Message.obtain(it) copies each reply, because the handler's message is recycled once
     * handleMessage returns and its fields would otherwise be cleared.
     */
    private val client = Messenger(Handler(Looper.getMainLooper()) { replies.add(android.os.Message.obtain(it)); true })
    /**
     * Set by bind and destroyed in tearDown; it stays null in tests that never bind.
     */
    private var controller: ServiceController<MessagingService>? = null

    @Before
    fun setUp() = StandIns.use()

    @After
    fun tearDown() {
        controller?.destroy()
    }

    /** Binds the service as the app's messaging screens do, with the event's oid. */
    private fun bind(): Messenger {
        val intent = Intent(RuntimeEnvironment.getApplication(), MessagingService::class.java).putExtra("event_oid", PeopleFlows.EVENT)
        // create() runs the service's onCreate before onBind is called with the same intent
        // carrying event_oid.
        controller = Robolectric.buildService(MessagingService::class.java, intent).create()
        return Messenger(controller!!.get().onBind(intent))
    }

    /**
     * Every request sets replyTo, so the service can answer the test's client.
     */
    private fun Messenger.ask(what: Int, obj: Any? = null) = send(android.os.Message.obtain(null, what, obj).also { it.replyTo = client })

    /**
     * Returns a snapshot of the reply codes, taken under the list's lock.
     */
    private fun codes() = synchronized(replies) { replies.map { it.what } }

    /**
     * Receivers are left empty, and the send date is the current time.
     */
    private fun chat(text: String, from: String, channel: String = ch) = Message(channel, JSONObject().put("text", text).put("sender_oid", from)
        .put("receiver_oids", JSONArray()).put("send_date", System.currentTimeMillis()))

    /** Grace's device: the app's own PubNub manager and callback, on the same channel. */
    private fun grace(heard: MutableList<String>) = PubnubManager(MessagingCredentials("pub-standin", "sub-standin", "grace")).apply {
        initSubsAndListener(listOf(ch), SubPnCallback(object : MessagingService.IOnMessageReceived {
            override fun onMessageReceived(message: Message, channel: String) {
                heard.add(message.optString("text"))
            }
            override fun onNewChannelToSubscribe(channel: String) {}
            override fun setSubscriptions(apiSubscriptions: MessagingSubscriptions) {}
        }, null))
        // Waits until the other device is listening, so messages published afterwards can reach
        // it.
        assertTrue(PeopleFlows.waitFor { StandIns.pubnub.listening("grace", ch) })
    }

    /** The signed-in user's PubNub client waits on the channel: a message published now reaches it. */
    private fun appListens() = PeopleFlows.waitFor { StandIns.pubnub.listening(User.getInstance().accessToken, ch) }

    /** From the app: the guide binds the service for a signed-in user; a message from Grace shows on the toolbar badge. */
    @Test
    fun theGuideBindsMessagingAndItsBadgeCountsPendingMessages() {
        // Makes Robolectric bind real services when the guide calls bindService, so the guide's
        // MessagingService actually runs.
        System.setProperty("robolectric.bindRealServices", "true")
        val grace = grace(mutableListOf())
        RestFlows.signIn(PeopleFlows.EVENT)
        val broadcasts = PeopleFlows.listen("com.pelnenix.messagingChange")
        val guide = RestFlows.openEvent("Harbor Tech Summit")
        try {
            assertTrue(PeopleFlows.waitFor { "com.pelnenix.messagingChange" in broadcasts })
            Screen.settle(1500)
            fun badge() = Screen.views(guide.window.decorView).filterIsInstance<BaseDrawerOrBottomNavActivity.BadgeActionView>()
                .single().let { (it.getChildAt(0) as TextView).text.toString() }
            // The pending count is read first so the badge is checked relative to it: with 0
            // pending the badge shows 3, and one new message makes it 4.
            val before = PendingNotificationsCount.getPendingNotificationsCount(ch)
            assertEquals("${3 + before}", badge())
            assertTrue(appListens())
            // Published only after appListens, so the app's client is already on the channel.
            grace.publishMessage(chat("At the keynote?", "m-grace"))
            assertTrue(PeopleFlows.waitFor { badge() == "${4 + before}" })
        } finally {
            // Stopping the guide unbinds and ends the service, so it hears no later test's messages.
            RestFlows.controllerOf(guide).pause().stop().destroy()
            Screen.settle()
            grace.stopPubnub()
            // Cleared in finally so later tests do not bind real services.
            System.clearProperty("robolectric.bindRealServices")
        }
    }

    @Test
    fun twoClientsOnOneChannelSeeEachOthersMessagesAndPendingOnesAreCounted() {
        PeopleFlows.signIn("ada@example.com")
        PeopleFlows.openEvent()
        val broadcasts = PeopleFlows.listen("com.pelnenix.messagingChange", "com.pelnenix.unreadMessages")
        val service = bind()
        // Requests are sent only after both broadcasts have arrived.
        assertTrue(PeopleFlows.waitFor { "com.pelnenix.messagingChange" in broadcasts && "com.pelnenix.unreadMessages" in broadcasts })
        // Grace's device: the app's own PubNub manager and callback, on the same channel
        val fromAda = Collections.synchronizedList(mutableListOf<String>())
        val grace = grace(fromAda)
        try {
            // These three requests are sent in this order, and reply 108 must arrive before
            // anything is published.
            service.ask(114, ch)
            service.ask(102)
            service.ask(110, ch)
            assertTrue(PeopleFlows.waitFor { 108 in codes() })
            assertTrue(appListens())
            grace.publishMessage(chat("Hi Ada", "m-grace"))
            // Reply 107 is awaited after the other device publishes; request 100 then sends a
            // message that the other device records.
            assertTrue(PeopleFlows.waitFor { 107 in codes() })
            service.ask(100, chat("Hi Grace", "m-ada"))
            assertTrue(PeopleFlows.waitFor { "Hi Grace" in fromAda })

            // the conversation is closed and the network comes back: new messages wait as pending
            service.ask(111)
            // A connectivity broadcast is sent, and the looper settles for 1.5 s before the next
            // message is published.
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            Screen.settle(1500)
            // Cleared so the unreadMessages check below sees only broadcasts caused by the next
            // message.
            broadcasts.clear()
            grace.publishMessage(chat("Still there?", "m-grace"))
            assertTrue(PeopleFlows.waitFor { PendingNotificationsCount.getPendingNotificationsCount(ch) == 1 })
            assertTrue("com.pelnenix.unreadMessages" in broadcasts)
            // Request 114 with the channel again brings the pending count back to 0.
            service.ask(114, ch)
            Screen.settle()
            assertEquals(0, PendingNotificationsCount.getPendingNotificationsCount(ch))

            // Cleared so the 105 reply found below answers this history request and not an earlier
            // one.
            replies.clear()
            service.ask(101, FilterMessage(ch, 3))
            assertTrue(PeopleFlows.waitFor { 105 in codes() })
            val full = replies.first { it.what == 105 }.obj as HistoryMessage
            // takeLast(3) ignores any older history and checks this test's three messages in
            // order.
            assertEquals(listOf("Hi Ada", "Hi Grace", "Still there?"), full.history!!.messages()!!.map { it.optString("text") }.takeLast(3))
            replies.clear()
            service.ask(112)
            // Waits for a reply whose history belongs to ch; that history holds only the last
            // message.
            assertTrue(PeopleFlows.waitFor { replies.any { (it.obj as? HistoryMessage)?.history?.channel == ch } })
            val last = replies.mapNotNull { it.obj as? HistoryMessage }.first { it.history!!.channel == ch }
            assertEquals(listOf("Still there?"), last.history!!.messages()!!.map { it.optString("text") })
        } finally {
            grace.stopPubnub()
        }
    }

    /** Alan opens a conversation with Grace on his device; Grace's service is told of the channel and hears his first message. */
    @Test
    fun aConversationSomeoneElseOpensIsHeardFromItsFirstMessage() {
        PeopleFlows.signIn("grace@example.com")
        PeopleFlows.openEvent()
        val broadcasts = PeopleFlows.listen("com.pelnenix.messagingChange")
        bind()
        assertTrue(PeopleFlows.waitFor { "com.pelnenix.messagingChange" in broadcasts })
        val base = StandIns.backend.baseUrl()
        // The token belongs to another user, so the channel below is created as that user rather
        // than as the signed-in one.
        val token = RestFlows.accessTokenOf(PeopleFlows.EVENT, "alan@example.com")
        // The PUT body names only m-grace, and the name field of the response is the new channel.
        val put = (URL(base + "api/client/v3/events/${PeopleFlows.EVENT}/messaging/channels").openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            doOutput = true
            setRequestProperty("Access-Token", token)
            outputStream.use { it.write("""{"user_oids": ["m-grace"]}""".toByteArray()) }
        }
        val channel = JSONObject(put.inputStream.bufferedReader().readText()).getString("name")
        // This manager only publishes; it never subscribes.
        val alan = PubnubManager(MessagingCredentials("pub-standin", "sub-standin", "alan"))
        try {
            alan.publishMessage(chat("Hello Grace", "m-alan", channel))
            // The signed-in member's service counts the first message as pending on the new
            // channel.
            assertTrue(PeopleFlows.waitFor { PendingNotificationsCount.getPendingNotificationsCount(channel) == 1 })
        } finally {
            alan.stopPubnub()
        }
    }

    @Test
    fun loggedOutNothingStartsAndAfterSignInTheNextCallStartsPubNub() {
        PeopleFlows.openEvent()
        val broadcasts = PeopleFlows.listen("com.pelnenix.messagingChange")
        val service = bind()
        // Sent without replyTo, so this request expects no reply.
        service.send(android.os.Message.obtain(null, 100, chat("lost", "m-ada")))
        service.ask(101, FilterMessage(ch, 3))
        assertTrue(PeopleFlows.waitFor { 113 in codes() })
        Screen.settle()
        // Only the 113 reply arrived: neither request produced anything else, and no messaging
        // broadcast went out.
        assertEquals(listOf(113), codes())
        assertEquals(listOf<String>(), broadcasts)

        PeopleFlows.signIn("ada@example.com")
        // After sign-in the same history request gets a 105 reply.
        service.ask(101, FilterMessage(ch, 3))
        assertTrue(PeopleFlows.waitFor { 105 in codes() })
    }

    @Test
    fun withAnEmptyPubNubKeyTheClientHearsThatPubNubDidNotStart() {
        // The backend's private data field is read by reflection, and its PubNub subscribe key is
        // cleared before sign-in, so the service starts with that key.
        val backendData = StandIns.backend.javaClass.getDeclaredField("data").apply { isAccessible = true }.get(StandIns.backend) as JSONObject
        backendData.getJSONObject("pubnub").put("subscribe_key", "")
        PeopleFlows.signIn("ada@example.com")
        PeopleFlows.openEvent()
        val broadcasts = PeopleFlows.listen("com.pelnenix.messagingChange")
        val service = bind()
        assertTrue(PeopleFlows.waitFor { "com.pelnenix.messagingChange" in broadcasts })
        service.ask(112)
        assertTrue(PeopleFlows.waitFor { 113 in codes() })
        Screen.settle()
        // Request 112 got only the 113 reply and nothing else.
        assertEquals(listOf(113), codes())
    }
}
