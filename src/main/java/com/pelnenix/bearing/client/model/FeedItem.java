package com.pelnenix.bearing.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/** An activity feed entry: its object (the post) and the user's flag on it, both JSON (table feed_items). */
@DatabaseTable(tableName = "feed_items")
public class FeedItem extends SyncObject {
    public static FeedItem findFirstByOid(String oid) {
        return findFirstByOid(FeedItem.class, oid);
    }

    private JSONObject json(String key) {
        try {
            String text = getAsString(key);
            // Missing text and unparsable JSON both read as null.
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject getObject() {
        return json("object");
    }

    public JSONObject getFlag() {
        return json("flag");
    }

    public void setFlag(JSONObject flag) {
        // Stored as JSON text. A null flag clears the column.
        put("flag", flag == null ? null : flag.toString());
    }
}
