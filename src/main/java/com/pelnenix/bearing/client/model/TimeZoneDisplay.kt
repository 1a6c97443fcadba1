package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.enabled
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

internal object TimeZoneDisplay {

  /**
   * Use the local time zone query strategy if TimeZoneDisplay is enabled
   * and the user has chosen to see local times for the specified event,
   * otherwise use the event time zone query strategy.
   */
  @JvmStatic
  fun getTimeZoneStrategy(event: Event): TimeZoneQueryStrategy =
    if (event.useLocalTime) LocalTimeZoneQueryStrategy(event)
    else EventTimeZoneQueryStrategy(event)

  /**
   * @param eventOid The OID of the event for which the time zone display type is changing.
   * @param displayType The new time zone display type. See #DisplayType
   */
  @JvmStatic
  fun setTimeZoneDisplayType(eventOid: String, displayType: DisplayType) = PreferencesHelper.setEventTimeZoneDisplayType(eventOid, displayType)

  /**
   * @param eventOid The OID under which the time zone display type is stored.
   * @return Has the time zone display type been set
   */
  @JvmStatic
  fun hasTimeZoneDisplayTypeBeenSet(eventOid: String): Boolean = PreferencesHelper.getEventTimeZoneDisplayType(eventOid) != null

  /**
   * @param eventOid The OID under which the time zone display type is stored.
   * @return The time zone display type. Defaults to Event time zone.
   */
  @JvmStatic
  fun getTimeZoneDisplayType(eventOid: String): DisplayType = PreferencesHelper.getEventTimeZoneDisplayType(eventOid) ?: DisplayType.EVENT

  /**
   * True if TimeZoneDisplay is enabled and the user has chosen to see
   * local times for this event.
   */
  @JvmStatic
  val Event.useLocalTime: Boolean
    get() = isTimeZoneDisplayEnabled && getTimeZoneDisplayType(oid) == DisplayType.LOCAL

  /**
   * Decide if time zone display is available by looking at account features and checking the client prefs.
   */
  @JvmStatic
  val Event.isTimeZoneDisplayEnabled: Boolean
    get() = featureEnabled(Event.Feature.ATTENDEE_ADJUSTABLE_TIMEZONE) && "time_zone_display".enabled

  /**
   * Get the current device's local time zone if useLocalTime is true
   * Otherwise get the event's time zone.
   */
  @JvmStatic
  fun getPreferredTimeZone(event: Event?): TimeZone? =
    when {
      // A null event has no time zone to prefer, so callers get null rather than the device zone.
      event == null -> null
      // The device's default zone stands in for the viewer's local time; it is read on each call,
      // so a zone change on the device shows up at once.
      event.useLocalTime -> TimeZone.getDefault()
      else -> event.timeZone()
    }

  /**
   * Return a cloned calendar with the time zone changed, only if local time is used for the event.
   */
  @JvmStatic
  fun applyTimeZoneOffset(baseCalendar: Calendar, event: Event): Calendar {
    // When local time is not used the caller's calendar is returned as is, not a copy, so changes
    // to the result also change baseCalendar.
    var calendar = baseCalendar
    if (event.useLocalTime) {
      // A new calendar keeps baseCalendar untouched; copying timeInMillis keeps the same instant
      // and only changes how fields like hour and day read.
      val offsetCalendar = GregorianCalendar(TimeZone.getDefault())
      offsetCalendar.timeInMillis = calendar.timeInMillis
      calendar = offsetCalendar
    }
    return calendar
  }

  /**
   * EVENT is the default when no choice is stored for an event, as getTimeZoneDisplayType shows.
   */
  enum class DisplayType {
    EVENT,
    LOCAL
  }
}
