/*
 * Builds the selected event's asset folder path under the app's files directory; nothing is
 * created on disk.
 */
package com.pelnenix.bearing.client.util.file

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import java.io.File

/** Where event files live: <files dir>/events/<event oid>/assets. */
object FileManager {
    @JvmStatic
    fun getEventAssetAbsolutePath(): String =
        File(ApplicationDelegate.getContext().filesDir, "events/${Event.getSelectedEventOid()}/assets").absolutePath
}
