package com.pelnenix.bearing.client.model;

/** Reads the selected event's settings. */
public final class SettingsHelper {
    private SettingsHelper() {
    }

    public static String settingValueForName(String name) {
        return EventSetting.settingValueForName(name);
    }

    /** "1", "t" or "true" (any case) count as enabled. */
    public static boolean settingEnabledForKey(String key) {
        String v = settingValueForName(key);
        // "1" must match exactly. "TRUE" counts as enabled, but "yes" and "0" do not.
        return v != null && ("1".equals(v) || "t".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v));
    }
}
