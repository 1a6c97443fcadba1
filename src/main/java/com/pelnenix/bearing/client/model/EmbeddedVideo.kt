/*
 * Sync model stored in the embedded_videos table. It links an embedded URL to a record in another
 * table through that table's name and the record's oid. Each property reads and writes its column
 * by name in the object's underlying value store. The column-to-type map extends the parent's map,
 * and propertyNames and propertyType both derive from that map.
 */
package com.pelnenix.bearing.client.model

@DatabaseTable(tableName = "embedded_videos")
class EmbeddedVideo : SyncObject() {

    /**
     * Adds to the parent's map. Because it is a LinkedHashMap, the inherited columns keep their
     * order ahead of these three.
     */
    override fun propertyNamesAndTypes(): LinkedHashMap<String, Class<*>> {
        val propertyNamesAndTypes = super.propertyNamesAndTypes()
        propertyNamesAndTypes["embedded_url"] = String::class.java
        propertyNamesAndTypes["entity_table_name"] = String::class.java
        propertyNamesAndTypes["entity_record_oid"] = String::class.java

        return propertyNamesAndTypes
    }

    /**
     * The map is rebuilt on each call.
     */
    override fun propertyNames(): Set<String>? {
        return propertyNamesAndTypes()?.keys
    }

    override fun propertyType(columnName: String?): Class<*>? {
        return propertyNamesAndTypes()?.get(columnName)
    }

    var embeddedUrl: String?
        get() = this.getAsString("embedded_url")
        set(embeddedUrl) = put("embedded_url", embeddedUrl)

    var entityTableName: String?
        get() = this.getAsString("entity_table_name")
        set(entityTableName) = put("entity_table_name", entityTableName)

    /**
     * The entity_table_name and entity_record_oid pair is the same pair that getRelatedObject
     * matches on.
     */
    var entityRecordOid: String?
        get() = this.getAsString("entity_record_oid")
        set(entityRecordOid) = put("entity_record_oid", entityRecordOid)

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("oid = ")
        builder.append(this.oid)
        builder.append(" embedded url    = ")
        builder.append(embeddedUrl)
        builder.append("  entityTableName = ")
        builder.append(entityTableName)
        builder.append(" entityRecordOid = ")
        builder.append(entityRecordOid)

        return builder.toString()
    }

    companion object
}
