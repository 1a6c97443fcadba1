/*
 * Describes one event download as a Parcelable value so it can be passed between Android
 * components. Callers either use the public constructor directly, or create a Builder with a
 * non-empty event oid, chain its optional setters, and call build. build copies each Builder field
 * through the private constructor. The JSON payload is parceled by JSONParceler, which writes it
 * as a string and restores it on read.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize
import kotlinx.parcelize.WriteWith

import org.json.JSONObject

@Parcelize
class EventDownloadRequest(
    val eventOid: String,
    val packageEncryptionKey: String?,
    val databaseUrl: String?,
    val directoryInfoUrl: String?,
    val isUserInitiated: Boolean,
    val taskType: Int,
    val eventJSON: @WriteWith<JSONParceler> JSONObject?
) : Parcelable {

    private constructor(builder: Builder) : this(
        builder.eventOid,
        builder.packageEncryptionKey,
        builder.databaseUrl,
        builder.directoryInfoUrl,
        builder.isUserInitiated,
        builder.taskType,
        builder.eventJSON
    )

    /**
     * Each String setter rejects an empty value with IllegalArgumentException and returns the same
     * Builder, so calls can be chained. Fields that are never set stay null, or 0 for taskType.
     */
    class Builder(val eventOid: String) {

        var packageEncryptionKey: String? = null

        var databaseUrl: String? = null

        var directoryInfoUrl: String? = null

        var taskType: Int = 0

        var eventJSON: JSONObject? = null

        val isUserInitiated: Boolean = false

        init {
            require(eventOid.isNotEmpty()) { "eventOid may not be blank" }
        }

        fun packageEncryptionKey(packageEncryptionKey: String) : Builder {
            require(packageEncryptionKey.isNotEmpty()) { "packageEncryptionKey may not be blank" }

            this.packageEncryptionKey = packageEncryptionKey

            return this
        }

        fun databaseUrl(databaseUrl: String) : Builder {
            require(databaseUrl.isNotEmpty()) { "databaseUrl may not be blank" }

            this.databaseUrl = databaseUrl

            return this
        }

        fun directoryInfoUrl(directoryInfoUrl: String) : Builder {
            require(directoryInfoUrl.isNotEmpty()) { "directoryInfoUrl may not be blank" }

            this.directoryInfoUrl = directoryInfoUrl

            return this
        }

        fun taskType(taskType: Int) : Builder {
            this.taskType = taskType

            return this
        }

        fun eventJSON(eventJSON: JSONObject?) : Builder {
            this.eventJSON = eventJSON

            return this
        }

        fun build() : EventDownloadRequest {
            return EventDownloadRequest(this)
        }
    }
}
