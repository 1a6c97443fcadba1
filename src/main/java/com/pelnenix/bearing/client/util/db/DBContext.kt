package com.pelnenix.bearing.client.util.db

sealed class DBContext {

    /**
     * Used to point to databases for an event.
     *
     * @property packageEncryptionKey if specified, the package at this databaseSystem
     * location will be well known by name and decrypted with this key.
     * @property eventOid the event oid associated with this event db context.
     */
    class EventDb @JvmOverloads constructor(val eventOid: String, val packageEncryptionKey: String? = null) : DBContext() {

        init {
            // Construction fails fast with IllegalArgumentException, so every EventDb in
            // circulation has a non-empty oid.
            require(eventOid.isNotEmpty()) { "eventOid must not be empty" }
            // A key may be absent, but an empty key is rejected rather than treated as absent.
            require(packageEncryptionKey == null || packageEncryptionKey.isNotEmpty()) {
                "packageEncryptionKey must be null or not be empty"
            }
        }

        // Only the event oid is shown; the encryption key is left out.
        override fun toString(): String = "EventDb($eventOid)"
    }

    /**
     * Used to point to databases that are not event specific.
     */
    object AppDb : DBContext() {
        /**
         * AppDb is a singleton, so instances compare equal by identity.
         */
        override fun toString(): String = "AppDb()"
    }
}
