/*
 * Extension functions that persist compass items and sync them. createOrUpdate saves the item
 * locally and then sends it through the notes sharing hub. It sends an add or an update, chosen by
 * whether the oid was empty on entry. update applies the server's timestamps and oid from a
 * response object. deleteWork deletes locally and passes notes to the hub only when a row was
 * actually removed. urlType maps the note share type to its URL type.
 */
package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.socialsharing.handlers.NotesSharingHubHandler
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.work
import com.pelnenix.util.date.DateUtility
import java.text.ParseException
import kotlinx.coroutines.Job
import org.json.JSONException
import org.json.JSONObject

/**
 * Creates or Updates the compass item.
 *
 *  1. Saves the item locally first.
 *  2. Adds or updates it through the notes sharing hub. If offline, shows an offline toast.
 *
 * @see [com.pelnenix.bearing.client.socialsharing.handlers.NotesSharingHubHandler.add]
 */
fun CompassItem.createOrUpdate(): Job {
    // isNew is read before save, so the choice between add and update reflects the item as it was
    // passed in.
    return work("createOrUpdate:" + this.shareType + ":" + this.oid, begin = {
        val isNew = this@createOrUpdate.oid.isNullOrEmpty()
        try {
            this@createOrUpdate.updatedBy = "C"
            this@createOrUpdate.save()
        } catch (e: Exception) {
            // A failed local save is only logged. The offline check and the hub call below still
            // run.
            CCLogger.error("CompassItemKt", "onSave", "Error saving compass item to database. " +
                    "compassItem = ${this@createOrUpdate}. Error message = ${e.localizedMessage}", e)
        }

        // Display an offline toast if no internet connection is available
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            // The toast is only a notice. The hub add or update below is still called while
            // offline.
            SocialSharingHandler.showOfflineToast(this@createOrUpdate)
        }

        if (isNew) {
            NotesSharingHubHandler.add(this@createOrUpdate)
        }
        else {
            NotesSharingHubHandler.update(this@createOrUpdate)
        }
    })
}

@Throws(JSONException::class, ParseException::class)
fun CompassItem.update(result: JSONObject) {
    // A missing oid becomes null and is still passed to updateWithNewOid.
    val oid = if (result.has("oid")) result.getString("oid") else null

    val dateFormat = DateUtility.ZULU_DATE_FORMATTER

    // Timestamps are replaced only when the response has them. A value in the wrong format throws
    // ParseException.
    if (result.has("created_at")) {
        this.createdAt = dateFormat.parse(result.getString("created_at"))
    }

    if (result.has("updated_at")) {
        this.updatedAt = dateFormat.parse(result.getString("updated_at"))
    }

    this.updateWithNewOid(oid)
}

fun CompassItem.deleteWork(): Job {

    return work("Delete:$oid", begin = {
        val rowsDeleted = this@deleteWork.delete()
        CCLogger.log("CompassItemKt", "deleteItem", String.format("rowsDeleted = %s", rowsDeleted))
        if (rowsDeleted > 0) {
            // Reached only when at least one local row was deleted. valueOf throws if shareType is
            // not a ShareType name.
            val shareType = CompassItem.ShareType.valueOf(this@deleteWork.shareType)
            when (shareType) {
                // Notes are also deleted through the notes sharing hub.
                CompassItem.ShareType.NOTE -> NotesSharingHubHandler.deleteItem(this@deleteWork)
                else -> {
                }
            }
        }
    } )
}

/**
 * Gives null for every share type except NOTE.
 */
val CompassItem.urlType: CompassUriBuilder.UrlType? get() {
    return if (this.shareType == CompassItem.ShareType.NOTE.name) {
        CompassUriBuilder.UrlType.V3_NOTES_URL
    } else {
        null
    }
}
