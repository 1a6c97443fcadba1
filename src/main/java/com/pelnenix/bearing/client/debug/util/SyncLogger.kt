package com.pelnenix.bearing.client.debug.util

import com.pelnenix.util.CCLogger

/**
 * Debug log of sync runs (start, end, errors); exists only while enabled from the diagnostics, which this app
 * does not hold, so here it stays off.
 */
class SyncLogger private constructor() {
    val entries = ArrayList<String>()

    /**
     * Uses the same lock as logError.
     */
    fun logStartTime(time: Long) = synchronized(entries) { entries.add("start $time") }

    fun logEndTime(time: Long) = synchronized(entries) { entries.add("end $time") }

    companion object {
        /**
         * Never set, so getSyncLogger returns null and logError only writes to CCLogger.
         */
        private val instance: SyncLogger? = null

        @JvmStatic
        fun getSyncLogger(): SyncLogger? = instance

        @JvmStatic
        fun logError(tag: String, method: String, message: String, e: Exception) {
            CCLogger.error(tag, method, message, e)
            instance?.let { synchronized(it.entries) { it.entries.add("error $tag.$method: $message") } }
        }
    }
}
