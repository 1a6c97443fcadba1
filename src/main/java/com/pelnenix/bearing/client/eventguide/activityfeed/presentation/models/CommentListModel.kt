/*
 * Fetches one page of comments synchronously and keeps the pagination links from the response, so
 * hasNext and next can give the caller the URL to request next. Connection failures, timeouts and
 * some server status codes become exceptions. Other request errors are exposed through hubError,
 * and the call returns an empty list.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models

import android.text.TextUtils

import androidx.annotation.WorkerThread

import com.android.volley.NoConnectionError
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel
import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.exception.CommentServerException

import java.util.ArrayList
import java.util.concurrent.TimeoutException

import kotlin.Throws

import org.json.JSONException
import org.json.JSONObject

/**
 * Loads pages of comments for a feed item and keeps the link to the next page.
 */
class CommentListModel {

    /**
     * Replaced on each response that contains a "data" array. It becomes null when that response
     * has no "links", which makes hasNext false.
     */
    private var links: JSONObject? = null

    var hubError: HubError? = null
        private set

    val next: String?
        get() = if (hasNext()) links?.optString("next") else null

    @WorkerThread
    @Throws(CommentServerException::class, NoConnectionError::class)
    fun fetchComments(
        url: String,
        valuesModel: CommentValuesModel?
    ): ArrayList<ShareComment> {
        // A missing value model, feed item or item object makes the call fail before any request
        // is sent.
        val item = valuesModel?.feedItem.takeIf { it?.`object` != null }
            ?: throw CommentServerException()

        if (url.isEmpty()) {
            throw CommentServerException()
        }

        // Blocks until the response arrives, so this must not run on the main thread.
        val result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse()

        if (result is ErrorHttpResult) {
            result.error?.exception?.also {
                when (it) {
                    is NoConnectionError, is TimeoutException ->
                        throw NoConnectionError(result.error.exception)
                }
            }
        }

        // Checked for every result type, so a 500 carried by a JSON result still throws
        // CommentServerException(500).
        when (val statusCode = result.statusCode) {
            404, 500, 501 -> throw CommentServerException(statusCode)
        }

        val comments = arrayListOf<ShareComment>()

        // Error results give their error with no comments, and JSON results give null. The run
        // block below therefore clears hubError on success and always returns the comments list.
        return when (result) {
            is ErrorHttpResult -> result.error
            is JsonHttpResult -> try {
                result.json?.let { json ->
                    if (json.has("data")) {
                        val jsonArray = json.getJSONArray("data")

                        val length = jsonArray.length()
                        for (i in 0 until length) {
                            val commentData = jsonArray.getJSONObject(i)
                            comments.add(ShareComment(commentData))
                        }

                        links = json.takeIf { it.has("links") }?.getJSONObject("links")
                    }
                }
                null
            } catch (e: JSONException) {
                // malformed data is ignored; the comments parsed so far are returned
                null
            }
        }.run {
            // cascade this error out to the caller from this util method
            hubError = this

            return@run comments
        }
    }

    /**
     * optString gives an empty string for a missing key, so links without "next" count as having
     * no next page.
     */
    fun hasNext(): Boolean = links?.run {
        !TextUtils.isEmpty(optString("next"))
    } ?: false

    companion object
}
