/*
 * Converts an optional JSONObject to and from a string in a parcel.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download

import android.os.Parcel

import kotlinx.parcelize.Parceler

import org.json.JSONObject

/**
 * Allows [EventDownloadRequest] to parcel a loosely-typed [JSONObject].
 *
 * @see EventDownloadRequest
 *
 */
object JSONParceler : Parceler<JSONObject?> {

    override fun create(parcel: Parcel): JSONObject? {
        val json = parcel.readString()
        // A null object is written as the text "null" by Kotlin's nullable toString. That text,
        // like an absent string, is read back as null rather than parsed.
        return json?.takeIf { "null" != it }?.let {
            JSONObject(it)
        }
    }

    override fun JSONObject?.write(parcel: Parcel, flags: Int) = parcel.writeString(toString())
}
