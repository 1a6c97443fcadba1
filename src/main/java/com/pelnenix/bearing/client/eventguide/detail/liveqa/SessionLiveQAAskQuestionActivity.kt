package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.SingleFragmentActivity

/** Screen for asking a Live Q&A question; the extra "url" is where the question is posted. */
class SessionLiveQAAskQuestionActivity : SingleFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title is set after super.onCreate, which has already added the fragment.
        setTitle(R.string.live_q_a_ask_question_title)
    }

    override fun createFragment() = SessionLiveQAAskQuestionFragment()

    companion object {
        @JvmStatic
        fun start(context: Context, url: String) {
            // SingleFragmentActivity passes the "url" extra to the fragment as its "url" argument.
            context.startActivity(Intent(context, SessionLiveQAAskQuestionActivity::class.java).putExtra("url", url))
        }
    }
}
