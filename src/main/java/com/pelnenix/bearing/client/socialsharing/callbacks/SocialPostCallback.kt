/*
 * Reports the outcome of a social post request as a long toast, choosing the photo or plain
 * success text from the flag given at construction.
 */
package com.pelnenix.bearing.client.socialsharing.callbacks

import android.widget.Toast
import com.cvent.oss.android.util.ThreadUtil
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.HttpHeaders

/** Tells the user whether a post (with or without a photo) was shared. */
class SocialPostCallback(private val hadPhoto: Boolean) : HttpClientResultCallback<Any> {

    override fun didStartRequest() {}

    override fun didFinishRequest(statusCode: Int, headers: HttpHeaders, response: Any) {
        // Any 2xx status counts as shared, e.g. 201 with a photo gives social_post_photo_shared;
        // other statuses, like 404, give the failure text.
        toast(if (statusCode in 200..299) {
            if (hadPhoto) R.string.social_post_photo_shared else R.string.social_post_shared
        } else R.string.social_post_failed)
    }

    override fun didFinishWithError(error: HubError) = toast(R.string.social_post_failed)

    /**
     * Posted to the main thread.
     */
    private fun toast(text: Int) = ThreadUtil.runOnMainThread {
        Toast.makeText(ApplicationDelegate.getContext(), text, Toast.LENGTH_LONG).show()
    }
}
