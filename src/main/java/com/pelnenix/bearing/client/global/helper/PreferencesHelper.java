/*
 * Reads and writes app-wide values in the default shared preferences. Per-event values go to a
 * private preferences file whose name combines the application oid resource and the event oid.
 * Each per-event call opens that file again through event(). All writes use apply, so they reach
 * storage in the background.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.TimeZoneDisplay;

import java.util.UUID;

/**
 * App-wide values in the default preferences, per-event values in the event's own preferences
 * file (the same file as ExtFunctions' getEventSharedPreferences for the selected event).
 */
public final class PreferencesHelper {
    private static final String DEVICE_ID = "device_id";
    private static final String EVENT_OPENED = "event_opened_timestamp";
    private static final String TIME_ZONE_DISPLAY = "time_zone_display_type";

    private PreferencesHelper() {
    }

    @SuppressWarnings("deprecation")
    private static SharedPreferences app() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
    }

    private static SharedPreferences event(String eventOid) {
        Context context = ApplicationDelegate.getContext();
        // Example: application oid A and event oid E give the file
        // pelnenix_app_preferences_appA_eventE. A null event oid puts the text null into the name.
        String name = String.format("pelnenix_app_preferences_app%s_event%s",
                context.getString(R.string.cc_application_oid), eventOid);
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A random id made on first use and kept for the life of the installation. */
    public static synchronized String getDeviceId() {
        String id = app().getString(DEVICE_ID, null);
        // Because the method is synchronized, two first calls cannot each make and store a
        // different id. apply writes in the background, but the next read already sees the new
        // value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            app().edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }

    public static void deleteLocalSharedPreferenceForEvent(String eventOid) {
        // Removes every key in the event's file, including the opened timestamp and the time-zone
        // display type.
        event(eventOid).edit().clear().apply();
    }

    public static boolean getBooleanPreferenceForEvent(String eventOid, String key) {
        return event(eventOid).getBoolean(key, false);
    }

    public static void setBooleanPreferenceForEvent(String eventOid, String key, boolean value) {
        event(eventOid).edit().putBoolean(key, value).apply();
    }

    public static long getEventOpenedTimestamp(String eventOid) {
        // Returns 0 when no timestamp has been stored.
        return event(eventOid).getLong(EVENT_OPENED, 0);
    }

    public static void setEventOpenedTimestamp(String eventOid, long timestamp) {
        event(eventOid).edit().putLong(EVENT_OPENED, timestamp).apply();
    }

    public static TimeZoneDisplay.DisplayType getEventTimeZoneDisplayType(String eventOid) {
        String name = event(eventOid).getString(TIME_ZONE_DISPLAY, null);
        // Returns null when nothing is stored. A stored name that matches no DisplayType constant
        // makes valueOf throw IllegalArgumentException.
        return name == null ? null : TimeZoneDisplay.DisplayType.valueOf(name);
    }

    public static void setEventTimeZoneDisplayType(String eventOid, TimeZoneDisplay.DisplayType type) {
        // Stores the constant's name, which is the form getEventTimeZoneDisplayType reads back. A
        // null type throws a NullPointerException here.
        event(eventOid).edit().putString(TIME_ZONE_DISPLAY, type.name()).apply();
    }
}
