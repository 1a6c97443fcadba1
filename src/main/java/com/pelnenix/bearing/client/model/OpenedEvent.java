/*
 * Keeps the last opened event's JSON as a string in the same preferences file that Event uses; the
 * no-argument constructor reads it back.
 */
package com.pelnenix.bearing.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The raw JSON of the last opened (fetched) event, kept in preferences; new OpenedEvent() reads it back. */
public class OpenedEvent {
    private static final String KEY = "openedEventJson";
    private final JSONObject json;

    public OpenedEvent() {
        JSONObject stored = null;
        try {
            String text = Event.prefs().getString(KEY, null);
            if (text != null) stored = new JSONObject(text);
        } catch (JSONException ignored) {
        }
        // Missing or unparseable stored text gives an empty object, so getters fall back to their
        // defaults, for example badges enabled.
        json = stored == null ? new JSONObject() : stored;
    }

    public OpenedEvent(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public void save() {
        Event.prefs().edit().putString(KEY, json.toString()).apply();
    }

    public boolean isBadgesEnabled() {
        return json.optBoolean("badges_enabled", true);
    }
}
