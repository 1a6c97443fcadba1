package com.pelnenix.exception

/** A local database read or write failed. */
class DatabaseException @JvmOverloads constructor(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
