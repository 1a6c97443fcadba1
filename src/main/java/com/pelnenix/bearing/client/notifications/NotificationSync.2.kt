package com.pelnenix.bearing.client.notifications

import com.android.volley.toolbox.RequestFuture
import com.pelnenix.bearing.net.httpclient.NetworkQueue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible

/**
 * Cold flow: each collector queues its own request and emits exactly one string, so collecting
 * twice hits the network twice.
 */
fun stringRequestAsFlow(url: String): Flow<String> {
    return flow {
        val future = RequestFuture.newFuture<String>()
        val stringRequest = NetworkQueue.CCStringRequest(url, future, future)
        NetworkQueue.getInstance().addToRequestQueue(stringRequest)
        // runInterruptible lets cancelling the collector interrupt the blocking wait on the
        // future.
        val responseAsString = runInterruptible { future.awaitStringRequest() }
        emit(responseAsString)
    }
}
