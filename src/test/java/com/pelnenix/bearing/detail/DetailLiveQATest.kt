/*
 * Sends a question from a session's Live Q&A ask screen and checks both outcomes against the
 * backend: a posted question closes the screen with RESULT_OK, while a refused one keeps it open
 * with submit enabled and a no-connection dialog shown. state reads the session's Live Q&A
 * document straight from the backend over HTTP, and ask starts from the launcher, opens the ask
 * screen with that document's questions URL, types the question and taps submit.
 */
package com.pelnenix.bearing.detail

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.pelnenix.bearing.R
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAAskQuestionActivity
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState
import com.pelnenix.bearing.detail.DetailFlows.app
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DetailLiveQATest {

    @Before
    fun setUp() = StandIns.use()

    /**
     * Blocking HTTP read of the session's live_qa JSON, parsed into SessionLiveQAState;
     * questionsUrl comes from it.
     */
    private fun state(session: String) = SessionLiveQAState(JSONObject(URL("${StandIns.backend.baseUrl()}api/client/v3/events/ev-harbor/live_qa/$session").readText()))

    /** Opens the ask-question screen of the session's Live Q&A, as its guide action does, and sends the question. */
    private fun ask(session: String, question: String): Activity {
        // The launcher activity is the Activity the ask screen is started from;
        // followStartedActivities then builds that started screen.
        val launcher = Screen.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        SessionLiveQAAskQuestionActivity.start(launcher, state(session).questionsUrl!!)
        val screen = Screen.followStartedActivities(launcher)
        Screen.views(screen.window.decorView).filterIsInstance<EditText>().first().setText(question)
        Screen.tap(screen, app.getString(R.string.live_q_a_question_submit))
        return screen
    }

    @Test
    fun questionIsPostedAndTheScreenClosesWithOk() {
        val screen = ask("s-lab", "Which data stays local?")
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The question must come back as the body attribute of the last item in the data array at
        // s-lab's questions URL.
        val posted = JSONObject(URL(state("s-lab").questionsUrl).readText()).getJSONArray("data")
        assertEquals("Which data stays local?", posted.getJSONObject(posted.length() - 1).getJSONObject("attributes").getString("body"))
    }

    @Test
    fun refusedQuestionReenablesSubmitAndShowsTheNoConnectionDialog() {
        // For s-panel the post is refused, so the screen stays open and the first button, submit,
        // is enabled again for another try.
        val screen = ask("s-panel", "Is anyone there?")
        assertFalse(screen.isFinishing)
        assertTrue(Screen.views(screen.window.decorView).filterIsInstance<Button>().first().isEnabled)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(Screen.texts(dialog.window!!.decorView).contains(app.getString(R.string.live_q_a_question_no_connection_title)))
    }
}
