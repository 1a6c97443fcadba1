/*
 * Finds the first object of a given class that is linked to an entity by its table name and record
 * oid.
 */
package com.pelnenix.bearing.client.model

fun <T : SyncObject> getRelatedObject(
        clazz: Class<T>,
        entityTableName: String?,
        entityOid: String?
): T? {

    // Returns null without querying when either key is null or blank.
    return if (entityTableName.isNullOrBlank() || entityOid.isNullOrBlank()) {
        null
    } else SyncObject.findFirstByCriteria(clazz, "entity_table_name = ? and entity_record_oid = ?", entityTableName, entityOid)
}
