package com.pelnenix.bearing.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The event's theme (table themes, JSON in column json); the first row is cached. */
@DatabaseTable(tableName = "themes")
public class Theme extends SyncObject {
    private static volatile JSONObject cachedThemeJson;

    public static void refreshCachedThemeJson() {
        Theme theme = findFirstByCriteria(Theme.class, null);
        JSONObject json = new JSONObject();
        try {
            if (theme != null && theme.getAsString("json") != null) json = new JSONObject(theme.getAsString("json"));
        } catch (JSONException ignored) {
        }
        cachedThemeJson = json;
    }
}
