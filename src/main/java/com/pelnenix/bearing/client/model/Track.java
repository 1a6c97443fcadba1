package com.pelnenix.bearing.client.model;

/** A session track (table tracks). */
@DatabaseTable(tableName = "tracks")
public class Track extends SyncObject {
    public String getName() {
        // null when the row has no name.
        return getAsString("name");
    }
}
