@file:JvmName("TimeZoneDisplayKt")

package com.pelnenix.bearing.client.model

import com.pelnenix.util.setHourOfDay
import com.pelnenix.util.singleQuoted
import java.util.Calendar
import java.util.Date
import kotlin.time.DurationUnit
import kotlin.ranges.ClosedRange
import kotlin.time.Duration.Companion.milliseconds

/**
 * @return A sequence of pairs of date ranges (represented as SQL expressions) to UTC offset minutes
 * for the event's date range. They are contiguous: the first pair covers the dates before the event
 * ("date(start_datetime) < '2014-09-01'"), the following pairs cover runs of event days sharing one offset
 * ("date(start_datetime) BETWEEN '2014-09-01' AND '2014-09-02'"), and the last pair covers the dates
 * after the event ("date(start_datetime) > '2014-09-02'").
 */
val Event.utcOffsetsForDates: Sequence<Pair<String, Int>>
  get() = sequence<Pair<String, Int>> {
    // bind hour to 12pm local to make date calculations determinate
    val startCal = startCalendar.apply { setHourOfDay(12) }
    // Both calendars are pinned to noon so that stepping one day at a time never lands on a DST
    // gap or overlap hour, and the comparison with endCal counts whole days.
    val endCal = endCalendar.apply { setHourOfDay(12) }

    // builds "date(start_datetime) BETWEEN '<start>' AND '<end>'"
    fun formatRange(range: ClosedRange<Date>) = StringBuilder().apply {
      append("date(start_datetime)")
      append(" BETWEEN ")
      append(dateFormatter.format(range.start).singleQuoted)
      append(" AND ")
      append(dateFormatter.format(range.endInclusive).singleQuoted)
    }.toString()

    // The sequence yields ranges in date order: before the event, then one range per run of days
    // with one offset, then after the event. Together they cover every date.
    var startDateOfRangeWithCurrentUtc = startCal.time
    var currentUtcOffsetMinutes: Int = startCal.utcOffsetInMinutes
    var endDateOfCurrentRange = startDateOfRangeWithCurrentUtc
    // create date range query object to return for current UTC
    yield(StringBuilder()
            .append("date(start_datetime)")
            .append(" < ")
            .append(getStartDateString()?.singleQuoted)
            .toString() to currentUtcOffsetMinutes)

    // Each pass handles one event day; a one-day event runs once and yields a single BETWEEN range
    // with equal bounds.
    while (startCal <= endCal) {
      val startCalUtcOffsetMinutes = startCal.utcOffsetInMinutes
      // An offset change closes the run ending on the previous day. For example, days with offsets
      // -420, -420, -240 yield 1st..2nd at -420, then 3rd..3rd at -240.
      if (startCalUtcOffsetMinutes != currentUtcOffsetMinutes) {
        // This is a UTC change so the previous day is the last day of the current UTC
        // yield back the previous day since it was the last one in the UTC dates
        yield(formatRange(startDateOfRangeWithCurrentUtc..endDateOfCurrentRange) to currentUtcOffsetMinutes)

        // currentUtcOffsetMinutes starts as the start date offset so we don't have to worry about a change in UTC on the first day of the event
        currentUtcOffsetMinutes = startCalUtcOffsetMinutes
        // the day is a day with a new UTC so we want to start with this date first
        startDateOfRangeWithCurrentUtc = startCal.time
      }
      // endDateOfCurrentRange trails startCal by one step, so it still holds the last day of the
      // old offset when a change is found.
      endDateOfCurrentRange = startCal.time
      // increment by a day
      startCal.add(Calendar.DAY_OF_MONTH, 1)
    }
    // yield the last date from whatever UTC is current
    yield(formatRange(startDateOfRangeWithCurrentUtc..endDateOfCurrentRange) to currentUtcOffsetMinutes)

    // create date range query object to return for current UTC
    yield(StringBuilder()
            .append("date(start_datetime)")
            .append(" > ")
            .append(getEndDateString()?.singleQuoted)
            .toString() to endCal.utcOffsetInMinutes)
  }

/**
 * Creates the datetime utc offset part of the sql query for this event.
 * If every range has the same offset, only "'<offset> minutes' AS utc_offset" is returned, otherwise:
 * <pre>
 * CASE
 * WHEN date(start_datetime) < '2014-09-01' THEN '-420 minutes'
 * WHEN date(start_datetime) BETWEEN '2014-09-01' AND '2014-09-02' THEN '-240 minutes'
 * WHEN date(start_datetime) > '2014-09-02' THEN '-420 minutes'
 * ELSE '0 minutes'
 * END AS utc_offset
 * </pre>
 */
fun Event.getUtcOffsets(): String {
  // The sequence is lazy and is walked again by each terminal call below; every walk builds fresh
  // calendars and gives the same result.
  val utcOffsetsByDate = utcOffsetsForDates
  // group ranges by offset
  return utcOffsetsByDate.groupBy { it.second }.let {
    // One distinct offset means the event and the dates around it share a single offset, so a
    // plain constant replaces the CASE expression.
    if (it.size == 1)
      utcOffsetsByDate.map { "'${it.second} minutes' AS utc_offset"}.first()
    else
      utcOffsetsByDate.joinToString(" ", "CASE ", " ELSE '0 minutes' END AS utc_offset") {
        "WHEN ${it.first} THEN '${it.second} minutes'"
      }
  }
}

/**
 * Java gives offsets east of UTC as positive; negating gives minutes to add back to local time, so
 * UTC-7 gives 420 and UTC+2 gives -120.
 */
val Calendar.utcOffsetInMinutes: Int
  get() = (get(Calendar.ZONE_OFFSET) + get(Calendar.DST_OFFSET)).milliseconds.toInt(DurationUnit.MINUTES) * -1
