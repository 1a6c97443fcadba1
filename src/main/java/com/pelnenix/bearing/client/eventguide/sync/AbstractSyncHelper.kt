package com.pelnenix.bearing.client.eventguide.sync

import com.pelnenix.bearing.client.model.EventSetting
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Base of the sync helpers: keeps sync dates as event settings in UTC ("yyyy-MM-dd'T'HH:mm:ss'Z'").
 */
abstract class AbstractSyncHelper {
    companion object {
        /**
         * A new format on each call, since SimpleDateFormat keeps state between calls. UTC and
         * Locale.US give the same text on every device.
         */
        private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

        @JvmStatic
        fun formatSyncDate(date: Date): String = dateFormat().format(date)

        @JvmStatic
        fun parseSyncDate(value: String?): Date? = try {
            // Null, empty and unparsable text all give null.
            value?.takeIf { it.isNotEmpty() }?.let { dateFormat().parse(it) }
        } catch (e: ParseException) {
            null
        }

        /** Saves into the given event's database; a null date leaves the stored value as it is. */
        @JvmStatic
        fun persistSyncEventSetting(eventOid: String, name: String, value: Date?) {
            value?.let { EventSetting.saveSettingValueForName(eventOid, formatSyncDate(it), name, true) }
        }
    }
}
