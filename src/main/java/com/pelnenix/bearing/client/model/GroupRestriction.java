package com.pelnenix.bearing.client.model;

/** Limits an entity to attendee groups (table group_restrictions; the user's groups are in user_groups). */
@DatabaseTable(tableName = "group_restrictions")
public class GroupRestriction extends SyncObject {
    /** True when the entity has no restriction or one names a group of the user. */
    public static boolean isUserAllowedToViewEntity(String entityTableName, String entityOid) {
        String entity = "entity_table_name = ? AND entity_record_oid = ?";
        // An entity restricted only to groups the user lacks is hidden. The second count runs only
        // when a restriction exists.
        return getCount(GroupRestriction.class, entity, entityTableName, entityOid) == 0
                || getCount(GroupRestriction.class, entity + " AND group_oid IN (SELECT oid FROM user_groups)", entityTableName, entityOid) > 0;
    }
}
