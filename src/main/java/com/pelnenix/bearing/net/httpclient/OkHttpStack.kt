/*
 * Volley HTTP stack that sends each request through OkHttp. One shared OkHttpClient is built once,
 * and every executeRequest call derives a client from it. That client carries the
 * certificate-transparency network interceptor and takes the request's timeout for all its limits.
 * The Volley request is converted with toRequest and run synchronously, then the OkHttp response
 * is converted back with toResponse.
 */
package com.pelnenix.bearing.net.httpclient

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.toolbox.BaseHttpStack
import com.android.volley.toolbox.HttpResponse
import com.babylon.certificatetransparency.CTLogger
import com.babylon.certificatetransparency.VerificationResult
import com.babylon.certificatetransparency.certificateTransparencyInterceptor
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.util.CCLogger
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient

class OkHttpStack : BaseHttpStack() {
    private val client: OkHttpClient

    /**
     * Set up once per stack: it reads the environment string resource, registers every host
     * CertificateTransparencyUtil returns for it, and logs each host's verification result.
     */
    private var transparencyInterceptor: Interceptor = certificateTransparencyInterceptor {
        val env = R.string.cc_environment.let {
            ApplicationDelegate.getContext().getString(it)
        }

        CertificateTransparencyUtil.getHosts(env).forEach(::includeHost)

        setLogger(object : CTLogger {
            override fun log(host: String, result: VerificationResult) {
                when (result) {
                    is VerificationResult.Failure -> {
                        // Only UnknownIoException carries an underlying IOException, so that cause
                        // is wrapped and kept; other failures get a new Exception with the same
                        // message.
                        if (result is VerificationResult.Failure.UnknownIoException) {
                            CCLogger.error(
                                TAG,
                                "Verifying hostname",
                                "Error verifying $host -> $result",
                                result.ioException.wrap("Error verifying $host -> $result")
                            )
                        } else {
                            CCLogger.error(
                                TAG,
                                "Verifying hostname",
                                "Error verifying $host -> $result",
                                Exception("Error verifying $host -> $result")
                            )
                        }
                    }
                    else -> {
                        CCLogger.log(TAG,
                            "Verifying hostname",
                            "Succeeded verifying $host -> $result")
                    }
                }
            }
        })
    }

    init {
        client = OkHttpClient.Builder()
                .build()
    }

    @Throws(IOException::class, AuthFailureError::class)
    override fun executeRequest(request: Request<*>, additionalHeaders: Map<String, String>?): HttpResponse {
        val timeoutMs = request.timeoutMs

        // Derive a per-request client from the shared one: newBuilder() keeps the same connection
        // pool, dispatcher and interceptors while letting the timeouts follow this request.
        try {
            val newClient = client.newBuilder().run {
                // Added to a fresh builder on each call, so the shared client never holds the
                // interceptor and it does not pile up across calls.
                addNetworkInterceptor(transparencyInterceptor)
                // One value drives every limit: with a 2500 ms Volley timeout, each phase may take
                // up to 2500 ms and the whole call is also capped at 2500 ms.
                callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                writeTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                build()
            }

            val httpRequest = request.toRequest(additionalHeaders)

            val call = newClient.newCall(httpRequest)

            return call.execute().toResponse()
        } catch (e: Exception){
            // The same exception is rethrown, so Volley still sees I/O errors, AuthFailureError
            // from header or body access, and errors from method mapping.
            CCLogger.error(TAG, "executeRequest", "Error converting request $request to OkHttpClient", e )
            throw e
        }
    }

    companion object {
        private const val TAG = "OkHttpStack"
    }
}
