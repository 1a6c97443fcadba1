/*
 * Lazily loads and caches the photo assets linked to one entity, identified by table name and oid.
 * They are ordered by position, then by oid.
 */
package com.pelnenix.bearing.client.model;

import java.util.List;

/** The photos of one entity, in their display order. */
public class DetailPhotosModel {
    private final String tableName;
    private final String oid;
    private List<Asset> photos;

    public DetailPhotosModel(String tableName, String oid) {
        this.tableName = tableName;
        this.oid = oid;
    }

    public List<Asset> getAllSortedPhotos() {
        // The query runs only while the cached list is null, so photos added after the first call
        // are not seen by this instance.
        if (photos == null) {
            photos = SyncObject.findByCriteria(Asset.class, "entity_table_name = ? AND entity_record_oid = ? AND asset_type = 'photo'",
                    new String[]{tableName, oid}, "position, oid");
        }
        return photos;
    }
}
