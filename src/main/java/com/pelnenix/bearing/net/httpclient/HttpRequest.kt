package com.pelnenix.bearing.net.httpclient

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import org.json.JSONObject

@ExperimentalCoroutinesApi
fun HttpRequest.asFlow(): Flow<JSONObject> {
    // Created eagerly so the exception records the URL even before the flow is collected.
    val requestException = HttpRequestException(this)
    return flow {
        when (val result = waitForResponse()) {
            is ErrorHttpResult -> result.error?.exception.let {
                // A null exception leaves the cause unset, but the error is still thrown.
                requestException.initCause(it)
                throw requestException
            }
            is JsonHttpResult -> result.json?.let {
                emit(it)
            }
        }
    }
}
