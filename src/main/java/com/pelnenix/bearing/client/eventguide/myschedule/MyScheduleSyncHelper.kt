/*
 * Builds the POST on the caller's thread, waits for the response on a new thread and posts every
 * callback to the main looper.
 */
package com.pelnenix.bearing.client.eventguide.myschedule

import android.os.Handler
import android.os.Looper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import kotlin.concurrent.thread
import org.json.JSONObject

/** Sends new schedule items to the backend; the callback hears the outcome on the main thread. */
object MyScheduleSyncHelper {
    @JvmStatic
    fun addToSchedule(item: ScheduleItem, callback: HttpClientResultCallback<Any>) {
        val main = Handler(Looper.getMainLooper())
        val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS_URL).toString()
        val request = CompassHttpClient.getInstance().post(url, item.toJSON(), null)
        // This is posted before the worker thread starts, and both callbacks go through the same
        // main-looper handler, so didStartRequest is delivered ahead of the finish callback.
        main.post { callback.didStartRequest() }
        thread {
            when (val result = request.waitForResponse()) {
                is JsonHttpResult -> main.post {
                    // A JSON result without a body is reported as an empty JSONObject, together
                    // with empty headers.
                    callback.didFinishRequest(result.statusCode, HttpHeaders(), result.json ?: JSONObject())
                }
                is ErrorHttpResult -> main.post { callback.didFinishWithError(result.error) }
            }
        }
    }
}
