/*
 * Maps one row of the "virtual_rooms" table to typed properties. propertyNamesAndTypes adds five
 * string columns to the parent's column map, and propertyNames and propertyType both read from
 * that map. Each accessor gets and puts its value under the same column key, so a new column needs
 * one entry in the map plus its accessor.
 */
package com.pelnenix.bearing.client.model

import java.util.LinkedHashMap

@DatabaseTable(tableName = "virtual_rooms")
class VirtualRoom : SyncObject() {
    /**
     * apply adds the columns to the map returned by super and returns that same map; if super
     * returns null, nothing is added and null is returned.
     */
    override fun propertyNamesAndTypes(): LinkedHashMap<String, Class<*>>? = super.propertyNamesAndTypes().apply {
        put("live_url", String::class.java)
        put("live_url_title", String::class.java)
        put("access_code", String::class.java)
        put("entity_table_name", String::class.java)
        put("entity_record_oid", String::class.java)
    }

    /**
     * Rebuilds the whole column map on each call just to read its keys.
     */
    override fun propertyNames(): Set<String>? = propertyNamesAndTypes()?.keys

    override fun propertyType(columnName: String?): Class<*>? = propertyNamesAndTypes()?.get(columnName)

    var webcastUrl: String?
        get() = getAsString("live_url")
        set(webcastUrl) {
            put("live_url", webcastUrl)
        }

    var accessCode: String?
        get() = getAsString("access_code")
        set(accessCode) {
            put("access_code", accessCode)
        }

    var liveUrlTitle: String
        get() = getAsString("live_url_title")
        set(liveUrlTitle) {
            put("live_url_title", liveUrlTitle)
        }

    var entityTableName: String
        get() = getAsString("entity_table_name")
        set(entityTableName) {
            put("entity_table_name", entityTableName)
        }

    var entityRecordOid: String
        get() = getAsString("entity_record_oid")
        set(entityRecordOid) {
            put("entity_record_oid", entityRecordOid)
        }

    companion object {}

    override fun toString(): String {
        // Prints only the OID and the linked entity, not the URL or the access code.
        return " oid=" + oid + " entityTableName=" + entityTableName +
                " entityRecordOid=" + entityRecordOid
    }
}
