/*
 * Exercises sharing, note saving, feed-item flagging and comment paging against the backend that
 * StandIns.use() prepares before each test. Shares go through the add handler with a callback that
 * only appends labels to a shared list, so the assertions compare that list and the latest toast.
 * Flagging posts with a callback class loaded by name, then checks both the local broadcast and
 * the stored flag. The comment test pages one item at a time and checks how failures come out as
 * exceptions.
 */
package com.pelnenix.bearing.notes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.NoConnectionError
import com.pelnenix.bearing.R
import com.pelnenix.bearing.RestFlows
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.CommentListModel
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.FeedItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.createOrUpdate
import com.pelnenix.bearing.client.socialsharing.handlers.add
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.HttpDispatch
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.exception.CommentServerException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SharesAndFeedTest {
    /**
     * Read through a getter, so each access returns the Robolectric application of the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds one label per callback: "start", "done", or the error's status code as text. The
     * assertions compare the whole list, so both order and count matter.
     */
    private val events = mutableListOf<String>()
    private val caller = object : HttpClientResultCallback<Any> {
        override fun didStartRequest() { events += "start" }
        override fun didFinishRequest(statusCode: Int, headers: HttpHeaders, response: Any) { events += "done" }
        override fun didFinishWithError(error: HubError) { events += error.statusCode.toString() }
    }

    @Before
    fun setUp() = StandIns.use()

    private fun share(type: String) = CompassItem().apply { put("share_type", type); put("content", "Harbor at dusk") }

    @Test
    fun postAndPhotoAreSharedWithTheFeed() {
        RestFlows.signIn("ev-harbor")
        RestFlows.openEvent("Harbor Tech Summit")
        add(share("POST"), caller)
        assertTrue(RestFlows.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.social_post_shared) })
        add(share("PHOTO"), caller)
        assertTrue(RestFlows.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.social_post_photo_shared) })
        // Each share logged only its start callback; no "done" label or error code was recorded.
        assertEquals(listOf("start", "start"), events)
    }

    @Test
    fun loggedOutShareIsRefusedAndNoteKeptUnsent() {
        RestFlows.openEvent("Harbor Tech Summit")
        add(share("POST"), caller)
        // Without a sign-in the share never starts, and the callback receives only the
        // unauthorized error code.
        assertEquals(listOf(HubError.HubErrorCode.UNAUTHORIZED_REQUEST.toString()), events)

        // join() waits for the save to finish before the stored row is looked up.
        runBlocking { share("NOTE").createOrUpdate().join() }
        Screen.settle()
        // A note sent to the hub takes the server's oid ("note-...").
        val kept = SyncObject.findFirstByCriteria(CompassItem::class.java, "content = ?", "Harbor at dusk")!!
        assertFalse(kept.oid.orEmpty().startsWith("note-"))
    }

    @Test
    fun flagResultIsStoredAndBroadcast() {
        RestFlows.signIn("ev-harbor")
        RestFlows.openEvent("Harbor Tech Summit")
        val heard = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { heard += intent.getStringExtra("oid") }
        }, IntentFilter("com.pelnenix.feedItemFlagged"))
        val url = StandIns.backend.baseUrl() + "api/client/v3/events/ev-harbor/shares/fi-welcome/flag"
        // The callback is resolved by class name and handed to dispatch as a class. The extra JSON
        // object carries the oid that the assertions later expect in the broadcast and in the
        // stored flag.
        @Suppress("UNCHECKED_CAST")
        val callback = Class.forName("com.pelnenix.bearing.client.eventguide.activityfeed.presentation.FlagResultCallback")
            as Class<out HttpDispatch.Callback>
        CompassHttpClient.getInstance().post(url, JSONObject().put("reason", "spam"), JSONObject().put("oid", "fi-welcome"))
            .dispatch(callback)
        // The receiver is registered before the POST, so the list holds exactly one oid once the
        // broadcast arrives.
        assertTrue(RestFlows.waitFor { heard == listOf("fi-welcome") })
        assertEquals("spam", FeedItem.findFirstByOid("fi-welcome").flag.getString("reason"))
    }

    @Test
    fun commentsArePagedAndServerErrorsMapped() {
        RestFlows.openEvent("Harbor Tech Summit")
        val feedItem = CommentValuesModel(FeedItem.findFirstByOid("fi-welcome"))
        val model = CommentListModel()
        // per_page=1 splits the two comments on fi-welcome into two pages. The first call returns
        // one comment and sets next; the second returns the other, and hasNext is then false.
        val first = model.fetchComments(feedItem.feedItem!!.`object`.getString("comments_url") + "?per_page=1", feedItem)
        assertEquals(listOf("See you at the keynote!"), first.map { it.body })
        assertEquals(listOf("Great pictures."), model.fetchComments(model.next!!, feedItem).map { it.body })
        assertFalse(model.hasNext())

        try {
            // The backend does not know the share oid "none" and answers 404, which fetchComments
            // raises as CommentServerException carrying that status.
            model.fetchComments(StandIns.backend.baseUrl() + "api/client/v3/events/ev-harbor/shares/none/comments", feedItem)
            fail()
        } catch (e: CommentServerException) {
            assertEquals(404, e.statusCode)
        }
        try {
            // Nothing is expected to listen on port 1, so the failure comes out as Volley's
            // NoConnectionError rather than a CommentServerException.
            model.fetchComments("http://localhost:1/comments", feedItem)
            fail()
        } catch (e: NoConnectionError) {
        }
    }
}
