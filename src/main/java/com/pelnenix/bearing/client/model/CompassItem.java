package com.pelnenix.bearing.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Something the user made in the guide: a note or a shared post/photo, attached to an entity (table compass_items). */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject {
    public enum ShareType { NOTE, PHOTO, POST }

    public enum Status { added, updated, deleted }

    public String getShareType() {
        return getAsString("share_type");
    }

    public String getMessage() {
        return getAsString("content");
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    /** The JSON sent to the hub: the item under its share type, e.g. {"note": {...}}. */
    public JSONObject getSyncable() {
        try {
            String type = getShareType() == null ? "item" : getShareType().toLowerCase();
            return new JSONObject().put(type, toJSON());
        } catch (JSONException e) {
            // Rethrown unchecked so that callers need not handle JSONException.
            throw new IllegalStateException(e);
        }
    }
}
