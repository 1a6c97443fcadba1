package com.pelnenix.util

import android.util.Log

/**
 * At Log.DEBUG, VERBOSE messages are dropped and everything from DEBUG upward is written.
 */
object DebugConstants {
    /** Lowest android.util.Log level that CCLogger writes. */
    @JvmField
    val LOG_LEVEL = Log.DEBUG
}

/** Default CCLogger tag. */
fun tagInitializer(): String = "Bearing"
