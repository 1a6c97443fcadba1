package com.pelnenix.bearing.net.httpclient

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import org.json.JSONObject

@ExperimentalCoroutinesApi
fun HttpRequest.asFlow(): Flow<JSONObject> {
    return flow {
        when (val result = waitForResponse()) {
            is ErrorHttpResult -> result.error?.exception.let {
                // A null exception leaves the cause unset, but the error is still thrown. Each
                // failed collection throws its own exception, as a cause can be set only once.
                throw HttpRequestException(this@asFlow).initCause(it)
            }
            is JsonHttpResult -> result.json?.let {
                emit(it)
            }
        }
    }
}
