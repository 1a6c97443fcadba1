/*
 * Converts between Date and the text of synced date columns. Parsing tries a fixed list of
 * patterns, from most to least precise, in a zone the caller gives. Formatting always uses the
 * full millisecond pattern.
 */
package com.pelnenix.bearing.client.model;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Date text of the synced tables: "yyyy-MM-dd HH:mm:ss.SSS" (also read without millis/seconds/time, with 'T' or 'Z'). */
public final class SyncDateHelper {
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private SyncDateHelper() {
    }

    public static Date parseDateString(String text, TimeZone zone) {
        if (text == null || text.isEmpty()) return null;
        // Replacing 'T' with a space lets "2024-05-01T10:30" match the same patterns as
        // "2024-05-01 10:30".
        String v = text.trim().replace('T', ' ');
        // A trailing Z overrides the caller's zone with UTC, so "2024-05-01T10:30Z" is read as
        // 10:30 UTC.
        if (v.endsWith("Z")) {
            v = v.substring(0, v.length() - 1);
            zone = UTC;
        }
        for (String p : PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            f.setTimeZone(zone);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(v, pos);
            // A match must consume the whole text. For "2024-05-01 10:30" the first two patterns
            // stop at the missing seconds, and only the third matches it whole; text with an
            // offset such as "+02:00" matches none and gives null.
            if (d != null && pos.getIndex() == v.length()) return d;
        }
        return null;
    }

    public static String formatDate(Date date, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(PATTERNS[0], Locale.US);
        f.setTimeZone(zone);
        return f.format(date);
    }

    /** A day key such as "2024-05-01" or "2024 05 01 3" at midnight in the zone. */
    public static Date parseDateOnlyString(String text, TimeZone zone) {
        // Shorter text is rejected before the substring, and spaces become hyphens, so "2024 05 01
        // 3" is parsed as "2024-05-01".
        if (text == null || text.length() < 10) return null;
        return parseDateString(text.substring(0, 10).replace(' ', '-'), zone);
    }
}
