/*
 * Keeps a schedule filter as a map from filter kind to a set of oids, first read from a URI's
 * query parameters and then changed through addFilter and removeFilter. filterQueryString writes
 * the map back into that URI, and buildFilterQuery turns it into an SQL selection with "?"
 * placeholders and a matching argument list. FilterNames looks the oids up as Person, Track or Tag
 * records to get display text. The URI parameter person_oid is stored under the key speaker_oid,
 * and filterQueryString maps it back. equals and hashCode both compare the rebuilt query string.
 */
package com.pelnenix.bearing.client.eventguide.schedule

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.Tag
import com.pelnenix.bearing.client.model.Track
import java.util.Collections

class ScheduleFilter {
    /**
     * Each key maps to a set of oids, so the same oid is kept only once; the "bookmarked" key
     * always holds just "true".
     */
    private val filterMap: MutableMap<String, MutableSet<String>>
    private val intentData: Uri

    constructor(intentData: Uri) {
        this.intentData = intentData
        filterMap = mutableMapOf()
        // The values given for "bookmarked" are ignored: any non-empty list turns the filter on.
        intentData.getQueryParameters("bookmarked")?.takeIf {it.isNotEmpty()}?.let {
            filterMap["bookmarked"] = hashSetOf("true")
        }
        // The URI says person_oid but the map key is speaker_oid, and filterQueryString turns it
        // back into person_oid.
        intentData.getQueryParameters("person_oid")?.takeIf { it.isNotEmpty() }?.let {
            filterMap["speaker_oid"] = it.toHashSet()
        }
        intentData.getQueryParameters("track_oid")?.takeIf { it.isNotEmpty() }?.let {
            filterMap["track_oid"] = it.toHashSet()
        }
        intentData.getQueryParameters("tag_oid")?.takeIf { it.isNotEmpty() }?.let {
            filterMap["tag_oid"] = it.toHashSet()
        }
    }

    constructor(intentDataString: String) : this(Uri.parse(intentDataString)) {}

    val filterQueryString: String
        get() {
            val uriBuilder = intentData.buildUpon()
            // Only the query is cleared, so the scheme, authority and path of the original URI
            // stay in the result.
            uriBuilder.clearQuery()

            // mutableMapOf keeps insertion order, so filter kinds appear in the order they were
            // added. For example, {speaker_oid: {p1}, bookmarked} gives
            // "...?person_oid=p1&bookmarked=true".
            for ((filterKey, value) in filterMap.asSequence()) {
                var key = filterKey
                if (key == "bookmarked") {
                    uriBuilder.appendQueryParameter("bookmarked", "true")
                }
                else {
                    if (key == "speaker_oid") {
                        key = "person_oid"
                    }
                    for (oid in value) {
                        uriBuilder.appendQueryParameter(key, oid)
                    }
                }
            }
            return uriBuilder.toString()
        }

    fun hasFilter(): Boolean {
        return !filterMap.isEmpty()
    }

    fun hasFilter(filterKey: String): Boolean {
        return filterMap.containsKey(filterKey)
    }

    fun hasOidInFilter(filterKey: String, oid: String): Boolean {
        val filterList = filterMap[filterKey]
        return if (filterList != null) {
            filterList.contains(oid)
        }
        else {
            false
        }
    }

    fun getOidCountForFilter(filterKey: String): Int {
        val filterList = filterMap[filterKey]
        return filterList?.size ?: 0
    }

    fun clearAllFilter() {
        filterMap.clear()
    }

    /**
     * For "bookmarked" the set is replaced with {"true"} and filterOid is not used; for other keys
     * the oid is added to the set, and adding it again changes nothing.
     */
    fun addFilter(filterKey: String, filterOid: String) {
        if (filterKey == "bookmarked") {
            filterMap.put(filterKey, hashSetOf("true"))
        }
        else {
            if (!filterMap.containsKey(filterKey)) {
                filterMap.put(filterKey, hashSetOf(filterOid))
            }
            else {
                filterMap[filterKey]?.add(filterOid)
            }
        }
    }

    fun addBookmarkedFilter() {
        addFilter("bookmarked", "true")
    }

    /**
     * Removing "bookmarked" drops the whole entry; for other keys an oid that is not in the set is
     * ignored.
     */
    fun removeFilter(filterKey: String, filterOid: String?) {
        if (filterKey == "bookmarked") {
            filterMap.remove("bookmarked")
            return
        }
        filterMap[filterKey]?.remove(filterOid)
        // A key whose set has become empty is removed, so hasFilter(key) returns false and
        // buildFilterQuery never writes an empty "IN ()".
        if (filterMap[filterKey]?.size == 0) {
            filterMap.remove(filterKey)
        }
    }

    fun removeBookmarkedFilter() {
        removeFilter("bookmarked", null)
    }

    /**
     * Appends clauses joined by AND, with no leading AND or brackets, so the caller must join them
     * into its own selection. For example, {track_oid: {t1, t2}, bookmarked} appends "track_oid IN
     * (?, ?) AND bookmark_oid IS NOT NULL" and adds t1 and t2 to the arguments. With an empty map,
     * nothing is appended.
     */
    fun buildFilterQuery(selectionBuilder: StringBuilder, selectionArgsList: MutableList<String>) {
        selectionBuilder.append(filterMap.asSequence().map {
            when (val key = it.key) {
                "bookmarked" -> "bookmark_oid IS NOT NULL"
                else -> {
                    // one placeholder per oid; the oids themselves go into selectionArgsList
                    val placeholders = it.value.joinToString(", ", transform = { "?" })
                    "$key IN ($placeholders)"
                }
            }
        }.joinToString(" AND "))

        // Walks the same map and sets in the same order as the placeholders above, so each
        // argument lines up with its "?"; "bookmarked" is skipped because its clause has no
        // placeholder.
        for (oid in filterMap.asSequence().filterNot { it.key == "bookmarked" }.flatMap { it.value.asSequence() }) {
            selectionArgsList.add(oid)
        }
    }

    /**
     * Every read builds a new FilterNames, which runs the record lookups again.
     */
    val filterNames: FilterNames
        get() = FilterNames()

    /**
     * Inner class, so its init reads the outer filterMap at that moment; later filter changes are
     * not reflected.
     */
    inner class FilterNames {
        private val nameMap: Map<String, List<String>>

        // Joins every name into one comma-separated line; "bookmarked" adds its localized label,
        // and its empty name list adds nothing else.
        fun getFilterBannerText(context: Context): String {
            return nameMap.asSequence().flatMap {
                when (it.key) {
                    "bookmarked" -> sequenceOf(context.resources.getString(R.string.schedule_filter_bookmarked))
                    else -> it.value.asSequence()
                }
            }.joinToString(", ")
        }

        fun getDisplayNameByFilterKey(filterKey: String): String {
            val filterList = nameMap[filterKey]
            return if (filterList != null) {
                filterList.joinToString(", ")
            }
            else {
                ""
            }
        }

        init {
            // Keys other than the four known ones map to null and are left out; null names are
            // dropped, and each list is sorted.
            nameMap = filterMap.asSequence().flatMap { (key, oids) ->
                val names = when (key) {
                    "speaker_oid" -> SyncObject.findByCriteria(Person::class.java, "oid", oids.toList()).asSequence().map { it.displayName }
                    "track_oid" -> SyncObject.findByCriteria(Track::class.java, "oid", oids.toList()).asSequence().map { it.name }
                    "tag_oid" -> SyncObject.findByCriteria(Tag::class.java, "oid", oids.toList()).asSequence().map { it.name }
                    // no entity names, but the entry is kept so the banner can show it
                    "bookmarked" -> emptyList<String>().asSequence()
                    else -> null
                }
                names?.filterNotNull()?.let { listOf(key to it.sorted().toList()).asSequence() } ?: emptySequence()
            }.toMap()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is ScheduleFilter) {
            return false
        }
        // Two filters are equal only when their rebuilt URIs match, including the base URI and the
        // order in which filters were added.
        return TextUtils.equals(other.filterQueryString, filterQueryString)
    }

    /**
     * The hash comes from the same query string as equals, so it follows addFilter and
     * removeFilter.
     */
    override fun hashCode(): Int {
        return filterQueryString.hashCode()
    }

    companion object {
        @JvmStatic
        fun getCategoryName(context: Context, filterCategory: String): String {
            return when (filterCategory) {
                "bookmarked" -> context.getString(R.string.schedule_filter_bookmarked)
                "tag_oid" -> context.getString(R.string.schedule_filter_tags)
                "track_oid" -> context.getString(R.string.schedule_filter_tracks)
                "speaker_oid" -> context.getString(R.string.schedule_filter_speakers)
                else -> ""
            }
        }

        /**
         * SQL that lists the choices for each oid filter kind, keyed like filterMap; there is no
         * entry for "bookmarked". Each query orders case-insensitively by name and then by oid,
         * and the speaker query keeps only people who present and who pass the group restriction
         * join.
         */
        @JvmField
        val QUERY_MAP: Map<String, String> = Collections.unmodifiableMap(mapOf(
            "tag_oid" to "select tags.oid as oid, tags.name as name from tags where tags.oid in (select tag_oid from taggings where entity_table_name = \'activities\') order by tags.name collate nocase asc, tags.oid collate nocase asc;",
            "track_oid" to "select tracks.oid as oid, tracks.color as icon, tracks.name as name from tracks order by tracks.name collate nocase asc, tracks.oid collate nocase asc;",
            "speaker_oid" to "select people.oid as oid, people.display_name as name, people.first_name as firstName, people.last_name as lastName, people.suffix as suffix, coalesce(nullif(people.display_name, \'\'), people.last_name) as sort_display_last_name, coalesce(nullif(people.display_name, \'\'), people.first_name) as sort_display_first_name, assets.asset_url as asset_url, assets.asset_path as asset_path from people left outer join assets on assets.entity_record_oid = people.oid and assets.entity_table_name = \'people\' and assets.asset_type = \'IMAGE_MAIN\' LEFT OUTER JOIN (SELECT entity_record_oid, COUNT(user_groups.oid) > 0 AS accessible FROM group_restrictions LEFT JOIN user_groups ON (group_restrictions.group_oid = user_groups.oid) WHERE entity_table_name = \'people\' GROUP BY group_restrictions.entity_record_oid) group_restriction ON (people.oid = group_restriction.entity_record_oid) WHERE (group_restriction.accessible is null or group_restriction.accessible == 1) and people.oid in (select person_oid from presenters) order by coalesce(nullif(people.display_name, \'\'), people.first_name) collate nocase asc, coalesce(nullif(people.display_name, \'\'), people.last_name) collate nocase asc, people.oid collate nocase asc;"
        ))
    }
}
