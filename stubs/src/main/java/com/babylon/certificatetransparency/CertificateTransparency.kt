// Stand-in for com.babylon.certificatetransparency: lets every request through and reports each included host to the CTLogger.
package com.babylon.certificatetransparency

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

interface CTLogger {
    fun log(host: String, result: VerificationResult)
}

sealed class VerificationResult {
    sealed class Success : VerificationResult() {
        class InsecureConnection(val host: String) : Success() {
            override fun toString() = "Success: SSL not used for $host"
        }

        object Unchecked : Success() {
            override fun toString() = "Success: not checked (stand-in library)"
        }
    }

    sealed class Failure : VerificationResult() {
        class UnknownIoException(val ioException: IOException) : Failure() {
            override fun toString() = "Failure: IOException $ioException"
        }
    }
}

class CTInterceptorBuilder {
    private val hosts = mutableListOf<String>()
    private var logger: CTLogger? = null

    /** Host name, or "*.domain" for every sub-domain. */
    fun includeHost(pattern: String) = apply { hosts += pattern.lowercase() }

    fun setLogger(logger: CTLogger) = apply { this.logger = logger }

    fun build(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        val host = request.url.host.lowercase()
        val included = hosts.any { if (it.startsWith("*.")) host.endsWith(it.substring(1)) else it == host }
        val response: Response = chain.proceed(request)
        if (included) {
            logger?.log(host, if (request.isHttps) VerificationResult.Success.Unchecked else VerificationResult.Success.InsecureConnection(host))
        }
        response
    }
}

fun certificateTransparencyInterceptor(init: CTInterceptorBuilder.() -> Unit = {}): Interceptor =
    CTInterceptorBuilder().apply(init).build()
