/*
 * Reads tag rows. An entity's tags are selected through a subquery on taggings that matches its
 * table name and record oid, in the order the caller gives.
 */
package com.pelnenix.bearing.client.model;

import java.util.List;

/** A tag (table tags); taggings links tags to entities. */
@DatabaseTable(tableName = "tags")
public class Tag extends SyncObject {
    public static List<Tag> getRelatedTagsForEntity(String entityTableName, String entityOid, String orderBy) {
        return findByCriteria(Tag.class, "oid IN (SELECT tag_oid FROM taggings WHERE entity_table_name = ? AND entity_record_oid = ?)",
                new String[]{entityTableName, entityOid}, orderBy);
    }

    public String getName() {
        return getAsString("name");
    }
}
