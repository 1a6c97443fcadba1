/*
 * Wraps an event row from the app database and tracks which event is selected. The selected oid
 * lives in private shared preferences, and a cached Event object saves repeated queries.
 * getSelectedEvent reloads that cache whenever the stored oid differs from the cached object's
 * oid. The static helpers for time zone, features and NAX go through getSelectedEvent, so they
 * give null or false when nothing is selected. Start and end dates are read in the event's own
 * time zone.
 */
package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A downloaded event (app database); one of them is the selected event the guide shows. */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "events")
public class Event extends SyncObject {
    private static final String SELECTED_KEY = "selectedEventOid";
    /**
     * Cache of the selected event, touched under the class lock. It is reused only while its oid
     * matches the oid stored in preferences.
     */
    private static Event selected;

    public enum Feature { ATTENDEE_ADJUSTABLE_TIMEZONE, GROUP_MESSAGING, HIDE_EVENT_SCHEDULE, POLL, SURVEY }

    static SharedPreferences prefs() {
        return ApplicationDelegate.getContext().getSharedPreferences("bearing_model", Context.MODE_PRIVATE);
    }

    // region selected event
    public static String getSelectedEventOid() {
        return prefs().getString(SELECTED_KEY, null);
    }

    public static synchronized Event getSelectedEvent() {
        String oid = getSelectedEventOid();
        if (oid == null) return null;
        // Queries again when the cache is empty or holds another event, for example after the
        // preference was changed without going through setSelectedEvent.
        if (selected == null || !oid.equals(selected.getOid())) selected = findFirstByOid(Event.class, oid);
        return selected;
    }

    /** Makes the event the selected one (null clears the selection). */
    public static synchronized void setSelectedEvent(Event event) {
        selected = event;
        SharedPreferences.Editor e = prefs().edit();
        // Cache and preference change together, so the next getSelectedEvent does not reload.
        // apply writes the preference asynchronously.
        if (event == null) e.remove(SELECTED_KEY);
        else e.putString(SELECTED_KEY, event.getOid());
        e.apply();
    }

    /** Replaces the selected event when it has the same oid; true when it did. */
    public static synchronized boolean updateSelectedEvent(Event event) {
        // Only swaps the cached object and leaves preferences alone. A null event, an oid-less
        // event or a different oid leaves the selection unchanged.
        if (event == null || event.getOid() == null || !event.getOid().equals(getSelectedEventOid())) return false;
        selected = event;
        return true;
    }

    public static TimeZone getSelectedEventTimeZone() {
        Event e = getSelectedEvent();
        return e == null ? null : e.timeZone();
    }

    public static boolean isFeatureEnabled(Feature feature) {
        Event e = getSelectedEvent();
        return e != null && e.featureEnabled(feature);
    }

    public static boolean isNAXEventSelected() {
        Event e = getSelectedEvent();
        return e != null && e.getBoolean("nax_enabled");
    }
    // endregion

    public static Event fromJSON(JSONObject json) throws JSONException {
        if (json == null) throw new JSONException("no event json");
        Event event = new Event();
        event.readJSON(json);
        // getSelectedEvent and updateSelectedEvent match events by oid, so an event without one is
        // rejected.
        if (event.getOid() == null) throw new JSONException("event without oid");
        return event;
    }

    public boolean featureEnabled(Feature feature) {
        try {
            JSONArray features = new JSONArray(getAsString("features"));
            for (int i = 0; i < features.length(); i++) {
                if (feature.name().equalsIgnoreCase(features.optString(i))) return true;
            }
        } catch (JSONException | NullPointerException e) {
            return false;
        }
        return false;
    }

    public TimeZone timeZone() {
        String id = getAsString("time_zone");
        // A missing or empty zone falls back to the device zone. TimeZone.getTimeZone returns GMT
        // for an id it does not know.
        return id == null || id.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    public String getName() {
        return getAsString("name");
    }

    public Date getStartDatetime() {
        Date d = getDate("start_datetime", timeZone());
        // Prefers the full datetime column and falls back to the date-only column; both are read
        // in the event zone.
        return d != null ? d : getDate("start_date", timeZone());
    }

    public Date getEndDatetime() {
        Date d = getDate("end_datetime", timeZone());
        return d != null ? d : getDate("end_date", timeZone());
    }

    /** A new calendar in the event zone at the start on every call. */
    public Calendar getStartCalendar() {
        return calendarAt(getStartDatetime());
    }

    public Calendar getEndCalendar() {
        return calendarAt(getEndDatetime());
    }

    private Calendar calendarAt(Date date) {
        Calendar c = Calendar.getInstance(timeZone());
        // With no date, the calendar stays at the current instant in the event zone.
        if (date != null) c.setTime(date);
        return c;
    }

    /** "yyyy-MM-dd" in the event zone. */
    public DateFormat getDateFormatter() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(timeZone());
        return f;
    }

    public boolean hasStarted() {
        Date start = getStartDatetime();
        // Counts as started from the start instant on, including exactly at it. No start date
        // means not started.
        return start != null && !new Date().before(start);
    }

    public String getAppointmentMode() {
        return getAsString("appointment_mode");
    }

    public boolean isLoginRequired() {
        return getBoolean("login_required");
    }

    public boolean isPreview() {
        return getBoolean("preview");
    }

    public boolean isMyScheduleEnabled() {
        return getBoolean("my_schedule_enabled");
    }

    public String getPackageEncryptionKey() {
        return getAsString("package_encryption_key");
    }

    public String getDatabaseUrl() {
        return getAsString("database_url");
    }
}
