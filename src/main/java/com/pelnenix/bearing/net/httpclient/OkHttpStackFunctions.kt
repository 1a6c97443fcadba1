/*
 * Converts between Volley and OkHttp types for OkHttpStack. A Volley request becomes an OkHttp
 * Request with its URL, method, body and headers, and an OkHttp Response becomes a Volley
 * HttpResponse. The JvmName makes Java callers see the class as OkHttpStackKt.
 */
@file:JvmName("OkHttpStackKt")

package com.pelnenix.bearing.net.httpclient

import com.android.volley.AuthFailureError
import com.android.volley.Header
import com.android.volley.Request.Method.DELETE
import com.android.volley.Request.Method.GET
import com.android.volley.Request.Method.HEAD
import com.android.volley.Request.Method.PATCH
import com.android.volley.Request.Method.POST
import com.android.volley.Request.Method.PUT
import com.android.volley.toolbox.HttpResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The body is passed as a lambda, so it is built only for methods that send one. GET and HEAD
 * never call it, DELETE accepts null, and any other method constant throws.
 */
fun Request.Builder.mapMethod(
        method: Int,
        body: () -> RequestBody?
): Request.Builder = when (method) {
    GET -> get()
    POST -> post(body() ?: throw IllegalArgumentException("request body required for POST"))
    PUT -> put(body() ?: throw IllegalArgumentException("request body required for PUT"))
    HEAD -> head()
    DELETE -> delete(body())
    PATCH -> patch(body() ?: throw IllegalArgumentException("request body required for PATCH"))
    else -> throw IllegalStateException("Unexpected method type.")
}

fun Request.Builder.mapHeaders(map: Map<String, String>?): Request.Builder {
    if (map != null) {
        val iterator = map.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val name = entry.key
            val value = entry.value
            // Headers are appended, so a name present in both maps is sent twice; a null value
            // instead removes every header of that name added so far.
            when (value) {
                null -> removeHeader(name)
                else -> addHeader(name, value)
            }
        }
    }

    return this
}

@Throws(AuthFailureError::class)
fun com.android.volley.Request<*>.toRequest(additionalHeaders: Map<String, String>?): Request {
    return Request.Builder()
            .url(this.url)
            .mapMethod(this.method) {
                body?.let { bodyValue ->
                    bodyValue.toRequestBody(bodyContentType?.toMediaType())
                }
            }
            .mapHeaders(headers)
            .mapHeaders(additionalHeaders)
            .build()
}

fun Response.toResponse(): HttpResponse {

    return with(this) {
        // contentLength() is -1 when the length is unknown, and that -1 passes through. 0 is used
        // only when there is no body, and the stream is passed on unread.
        HttpResponse(
                code,
                headers.map { (name, value) ->
                    Header(name, value)
                }, (body?.contentLength()?.toInt()) ?: 0, body?.byteStream()
        )
    }
}
