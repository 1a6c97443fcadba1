package com.pelnenix.util.date

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object DateFormatterConstants {
    @JvmField
    val UTC_TZ: TimeZone = TimeZone.getTimeZone("UTC")
}

/** Date parsing and formatting helpers. */
object DateUtility {
    /** The server's UTC time stamps, e.g. 2024-05-01T13:45:00.000Z. */
    @JvmField
    val ZULU_DATE_FORMATTER: DateFormat = utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    /**
     * Each use gets a fresh SimpleDateFormat, because instances are not thread-safe. Locale.US
     * keeps the digits ASCII whatever the device language.
     */
    private fun utcFormat(pattern: String) =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = DateFormatterConstants.UTC_TZ }

    /** UTC time for "since" style URL parameters. */
    @JvmStatic
    fun formatDatetimeForRESTURL(date: Date): String = utcFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(date)

    /**
     * Uses the device locale, so day names follow the user's language. A null time zone keeps the
     * device's own.
     */
    @JvmStatic
    fun formattedTimestamp(pattern: String, date: Date, timeZone: TimeZone?): String =
        SimpleDateFormat(pattern, Locale.getDefault()).apply { timeZone?.let { this.timeZone = it } }.format(date)

    @JvmStatic
    fun formatDayOfWeekForDate(date: Date?, timeZone: TimeZone?): String? = date?.let { formattedTimestamp("EEEE", it, timeZone) }

    /**
     * A null date gives null instead of an error.
     */
    @JvmStatic
    fun formatDate(date: Date?, format: DateFormat): String? = date?.let { format.format(it) }

    /** Whether the calendar's day (in its own time zone) is today. */
    @JvmStatic
    fun isToday(calendar: Calendar): Boolean {
        val now = Calendar.getInstance(calendar.timeZone)
        // Both the year and the day of the year must match, so the same date a year later is not
        // today.
        return now[Calendar.YEAR] == calendar[Calendar.YEAR] && now[Calendar.DAY_OF_YEAR] == calendar[Calendar.DAY_OF_YEAR]
    }

    /** Whole minutes from [from] to [to], negative when [to] is earlier. */
    @JvmStatic
    fun differenceInMinutes(to: Date, from: Date): Long = TimeUnit.MILLISECONDS.toMinutes(to.time - from.time)

    /**
     * If either date is missing the result is 0. toMinutes truncates toward zero, so 90 s apart
     * gives 1 minute in either order.
     */
    @JvmStatic
    fun absoluteDifferenceInMinutes(first: Date?, second: Date?): Long =
        if (first == null || second == null) 0 else abs(differenceInMinutes(first, second))
}
