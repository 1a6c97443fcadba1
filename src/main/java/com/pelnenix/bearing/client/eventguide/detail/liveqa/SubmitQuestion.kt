package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.app.Activity

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpResult
import com.pelnenix.util.coroutines.Dispatchers
import java.net.HttpURLConnection

import kotlinx.coroutines.withContext

/**
 * Posts a question to the Live Q&A service and finishes the activity on success,
 * or re-enables the submit button and shows an error dialog otherwise.
 * @param [fragment] the calling fragment
 * @param [url] the url the question is posted to
 * @param [questionBody] the body of the question
 */
suspend fun submitQuestion(
    fragment: SessionLiveQAAskQuestionFragment,
    url: String,
    questionBody: String
) {
    // The blocking post and wait run on the IO dispatcher; the rest resumes in the caller's
    // context to touch the UI.
    val result: HttpResult = withContext(Dispatchers.IO) {
        CompassHttpClient.getInstance().post(url, buildJSONBody(questionBody), null).waitForResponse()
    }

    // The progress dialog is dismissed whatever the result, before success or error handling.
    val progressDialog = fragment.activity?.supportFragmentManager?.findFragmentByTag("progressDialogTag") as SessionLiveQAAskQuestionFragment.ProgressDialogFragment?
    progressDialog?.dismiss()

    // Only 201 Created counts as success; any other status, including other 2xx codes, shows the
    // no-connection dialog.
    if (result.statusCode == HttpURLConnection.HTTP_CREATED) {
        //Success
        fragment.activity?.setResult(Activity.RESULT_OK)
        // Finishing returns RESULT_OK to the launching screen.
        fragment.activity?.finish()
    } else {
        // Error
        fragment.enableSubmitButton()
        AlertDialogFragment.buildAndShowDialog(
            R.string.live_q_a_question_no_connection_title,
            R.string.live_q_a_question_no_connection_message,
            android.R.string.ok,
            fragment.activity,
            null
        )
    }
}
