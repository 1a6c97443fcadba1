package com.pelnenix.util

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.util.HashMap

/**
 * Simple wrapper around log class that obscures the tag parameter
 */
@Suppress("unused")
object CCLogger {
    private val tag by lazy { tagInitializer() }

    @JvmStatic
    fun log(message: String?) {
        // A call logs only when LOG_LEVEL is at or below its level: with LOG_LEVEL at Log.WARN
        // (5), debug (3) is dropped while warn (5) and error (6) still log.
        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, if (message == null) "" else message)
        }
    }

    /**
     * Debug level logging with a custom tag
     * @param tagName
     * @param message
     */
    @JvmStatic
    fun log(tagName: String?, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            Log.d(tagName, if (message == null) "" else message)
        }
    }

    /**
     * VERBOSE level logging with class and method names compiled to determine tag
     * @param className
     * @param method
     * @param comment
     */
    @JvmStatic
    fun verbose(className: String?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.VERBOSE) {
            Log.v(buildTag(className, method),
                if (comment == null) "" else comment)
        }
    }

    /**
     * DEBUG level logging with class and method names compiled to determine tag
     * @param clazz
     * @param method
     * @param comment
     */
    @JvmStatic
    fun log(clazz: Class<*>?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            Log.d(buildTag(clazz, method),
                if (comment == null) " " else comment)
        }
    }

    /**
     * DEBUG level logging with class and method names compiled to determine tag
     * @param className
     * @param method
     * @param comment
     */
    @JvmStatic
    fun log(className: String?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            Log.d(buildTag(className, method),
                if (comment == null) "" else comment)
        }
    }

    /**
     * Log warn message
     * @param message
     */
    @JvmStatic
    fun warn(message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            Log.w(tag, if (message == null) "" else message)
        }
    }

    /**
     * Warn level logging with a custom tag
     * @param tagName
     * @param message
     */
    @JvmStatic
    fun warn(tagName: String, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            // The custom tag is prefixed with the default tag, giving "<tag>:tagName"; the debug
            // overload uses tagName alone.
            Log.w("$tag:$tagName", if (message == null) "" else message)
        }
    }

    /**
     * Log warn message
     * @param clazz
     * @param method
     * @param comment
     */
    @JvmStatic
    fun warn(clazz: Class<*>?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            // buildTag returns null for a null clazz, so the tag passed on may be null.
            Log.w(buildTag(clazz, method), if (comment == null) "" else comment)
        }
    }

    /**
     * Log warn message
     * @param className
     * @param method
     * @param comment
     */
    @JvmStatic
    fun warn(className: String?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            Log.w(buildTag(className, method), if (comment == null) "" else comment)
        }
    }

    /**
     * Log warn message
     * @param className
     * @param method
     * @param comment
     * @param e
     * @param shouldSendToNewRelic whether the exception is also reported to New Relic
     */
    @JvmStatic
    @JvmOverloads
    fun warn(
        className: String?,
        method: String,
        comment: String, e: Exception?,
        shouldSendToNewRelic: Boolean = true
    ) {
        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            // A null className suppresses both the New Relic report and the log line.
            if (className != null) {
                if (e != null && shouldSendToNewRelic) {
                    sendToNewRelic(className, method, comment, e)
                }
                Log.w(buildTag(className, method), comment, e)
            }
        }
    }

    /**
     * Log error message
     * @param message
     */
    @JvmStatic
    fun error(message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            Log.e(tag, if (message == null) "" else message)
        }
    }

    /**
     * Error level logging with a custom tag
     * @param tagName
     * @param message
     */
    @JvmStatic
    fun error(tagName: String?, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            Log.e("$tag:$tagName", if (message == null) "" else message)
        }
    }

    /**
     * Log error message
     * @param clazz
     * @param method
     * @param comment
     */
    @JvmStatic
    fun error(clazz: Class<*>?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            Log.e(buildTag(clazz, method), if (comment == null) "" else comment)
        }
    }

    /**
     * Log error message
     * @param className
     * @param method
     * @param comment
     */
    @JvmStatic
    fun error(className: String?, method: String?, comment: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            if(className == null){
                return
            }
            Log.e(buildTag(className, method), if(comment == null) "" else comment)
        }
    }

    /**
     * Log error message
     * @param className
     * @param method
     * @param comment
     * @param e
     * @param shouldSendToNewRelic whether the exception is also reported to New Relic
     */
    @JvmStatic
    @JvmOverloads
    fun error(
        className: String?,
        method: String,
        comment: String, e: Exception?,
        shouldSendToNewRelic: Boolean = true
    ) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            // Unlike warn, the report is sent before the className check, so a null className
            // still reaches New Relic but writes no log line.
            if (e != null && shouldSendToNewRelic) {
                sendToNewRelic(className, method, comment, e)
            }
            if (className != null) {
                Log.e(buildTag(className, method), comment, e)
            }
        }
    }

    private fun sendToNewRelic(
        className: String?,
        method: String,
        comment: String, e: Exception
    ) {
        // Every report is labelled "release" under "build version", whatever the build.
        val buildType = "release"
        val attributes: MutableMap<String, Any?> =
            HashMap()
        attributes["build version"] = buildType
        attributes["className"] = className
        attributes["method"] = method
        attributes["comment"] = comment
        ErrorTracker.logSilentException(e, attributes)
    }

    @JvmStatic
    fun trace(t: Throwable) {
        // The whole stack trace becomes one error message under the default tag.
        val sw = StringWriter()
        val pw = PrintWriter(sw, true)
        t.printStackTrace(pw)
        pw.flush()
        sw.flush()
        error(sw.toString())
    }

    @JvmStatic
    fun buildTag(clazz: Class<*>?, method: String?): String? {
        if (clazz == null) {
            return null
        }
        // simpleName is empty for anonymous classes, giving a tag such as ":method".
        val className = clazz.simpleName
        return buildTag(className, method)
    }

    /**
     * ("Foo", "bar") gives "Foo:bar", (null, "bar") gives "bar", ("Foo", null) gives "Foo:", and
     * both null give "".
     */
    private fun buildTag(className: String?, method: String?): String {
        val buff = StringBuilder()
        if (className != null) {
            buff.append(className)
            buff.append(":")
        }
        if (method != null) {
            buff.append(method)
        }
        return buff.toString()
    }

}
