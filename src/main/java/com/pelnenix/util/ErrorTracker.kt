package com.pelnenix.util

import android.util.Log

/** Reports handled exceptions (the crash-reporting service is not part of this build, so they go to the log). */
object ErrorTracker {
    @JvmStatic
    fun logSilentException(e: Exception, attributes: MutableMap<String, Any?>) {
        // The attributes become the log message through toString, and e is logged with its stack
        // trace.
        Log.e("ErrorTracker", attributes.toString(), e)
    }
}
