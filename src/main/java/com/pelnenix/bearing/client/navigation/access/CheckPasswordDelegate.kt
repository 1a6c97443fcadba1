package com.pelnenix.bearing.client.navigation.access

import android.content.Intent
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.analytics.TrackedParameterContext

/** Receives the progress and the outcome of an event access-code check. */
interface CheckPasswordDelegate {
    /**
     * Called around the backend check, so the dialog can show progress.
     */
    fun startProgress()
    fun stopProgress()
    /** The code was right: [intent] opens or downloads the event. */
    fun onSuccess(intent: Intent)
    fun onError(errorResult: ErrorHttpResult)
    /**
     * The tracked context passed with the check; it may be null.
     */
    fun getMetricContext(): TrackedParameterContext?
}
