package com.pelnenix.bearing.client.eventguide.sync.downsync

/** A sync step failed (server answer or local save). */
class SyncException @JvmOverloads constructor(message: String?, cause: Throwable? = null) : Exception(message, cause)
