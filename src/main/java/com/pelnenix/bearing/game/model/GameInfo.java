/*
 * Holds the end-time fields of one game_info row and interprets them. parse turns the server's
 * game JSON into ContentValues for the game_info table, and load reads four of those columns back
 * by event_oid through GameContentProvider. hasEnded compares the UTC ends_at instant with the
 * current time. getFormattedEndDate renders end_date and end_time in the game's own time zone.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.util.date.DateFormatterConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo {
    /**
     * Filled once by the constructor, and each getter reads one column by name from it.
     */
    private ValueStore values = new ValueStore();

    public GameInfo(ContentValues values) {
        this.values.setValues(values);
    }

    public String getEndsAt() {
        return values.getAsString("ends_at");
    }

    public String getEndDate() {
        return values.getAsString("end_date");
    }

    public String getEndTime() {
        return values.getAsString("end_time");
    }

    public String getTimeZone() {
        return values.getAsString("time_zone");
    }

    public boolean hasEnded() {
        // The pattern needs milliseconds and a literal trailing Z, so an ends_at value without the
        // millisecond part fails to parse and reaches the catch below.
        DateFormat endsAtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        endsAtFormat.setTimeZone(DateFormatterConstants.UTC_TZ);

        try {
            Date endsAt = endsAtFormat.parse(getEndsAt());
            Calendar endsAtCalendar = Calendar.getInstance(DateFormatterConstants.UTC_TZ);
            endsAtCalendar.setTime(endsAt);

            Calendar now = Calendar.getInstance();

            // Calendar.after compares instants, so the device's local zone in `now` does not
            // change the result.
            return now.after(endsAtCalendar);

        } catch (ParseException | NullPointerException e) {
            // An unparseable or missing end time counts as not ended.
        }

        return false;
    }

    public String getFormattedEndDate() {
        // TimeZone.getTimeZone falls back to GMT for an id it does not recognise.
        TimeZone timeZone = TimeZone.getTimeZone(getTimeZone());

        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Input and output share one zone, so the wall time is kept as stored: an end_time of
        // "18:30:00" prints as "6:30 PM" whatever the device zone.
        inputFormat.setTimeZone(timeZone);

        DateFormat outputFormat = new SimpleDateFormat("EEE, MMM d, h:mm a");
        outputFormat.setTimeZone(timeZone);

        String dateString = getEndDate() + " " + getEndTime();
        // If parsing fails, the raw "end_date end_time" text is returned unchanged.
        String result = dateString;

        try {
            Date date = inputFormat.parse(dateString);

            result = outputFormat.format(date);
        } catch (ParseException ignored) {
        }

        return result;
    }

    public static ContentValues parse(JSONObject gameJson) throws JSONException {
        ContentValues contentValues = new ContentValues();
        // Each getString or getBoolean throws JSONException when its key is missing, so a partial
        // row is never produced.
        contentValues.put("event_oid", gameJson.getString("event_oid"));
        // The boolean is stored as the integer 1 or 0.
        contentValues.put("enabled", gameJson.getBoolean("enabled") ? 1 : 0);
        contentValues.put("ends_at", gameJson.getString("ends_at"));

        contentValues.put("end_date", gameJson.getString("end_date"));
        contentValues.put("end_time", gameJson.getString("end_time"));
        contentValues.put("time_zone", gameJson.getString("time_zone"));
        return contentValues;
    }

    @Nullable
    public static GameInfo load(@NonNull ContentResolver contentResolver, String eventOid) {
        // Only the four display columns are selected, which is why the ContentValues below is
        // sized for four.
        Cursor cursor = contentResolver.query(
                GameContentProvider.getUri("game_info"),
                new String[]{
                        "ends_at",
                        "end_date",
                        "end_time",
                        "time_zone"},
                "event_oid = ?",
                new String[]{eventOid},
                null);

        if (cursor != null) {
            try {
                // When several rows share the event_oid, only the first one the cursor returns is
                // used.
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues(4);

                    DatabaseUtils.cursorStringToContentValues(cursor, "ends_at", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "end_date", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "end_time", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "time_zone", values);

                    return new GameInfo(values);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Returns null when the query gives no cursor or no row matches.
        return null;
    }
}
