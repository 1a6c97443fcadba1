package com.pelnenix.bearing.client.model;

/** A file of the event (photo, PDF...) attached to an entity (table assets). */
@DatabaseTable(tableName = "assets")
public class Asset extends SyncObject {
    public String getName() {
        return getAsString("name");
    }

    public String getAssetUrl() {
        return getAsString("asset_url");
    }

    public String getThumbnailUrl() {
        return getAsString("thumbnail_url");
    }

    /** Path of the downloaded file below the event's asset folder. */
    public String getAssetPath() {
        return getAsString("asset_path");
    }
}
