package com.pelnenix.bearing.net.httpclient

import com.pelnenix.bearing.client.global.service.HubError

/** Receives the outcome of an asynchronous request on the main thread. */
interface HttpClientResultCallback<T> {
    fun didStartRequest()
    fun didFinishRequest(statusCode: Int, headers: HttpHeaders, response: T)
    /**
     * Receives a failed request's error in place of didFinishRequest.
     */
    fun didFinishWithError(error: HubError)
}
