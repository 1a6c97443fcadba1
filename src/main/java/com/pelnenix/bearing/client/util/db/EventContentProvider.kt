/*
 * Answers read-only queries against one event's database, picking the database by the event oid in
 * the URI. Entity URIs read one table directly, optionally one row by oid. List URIs wrap SQL from
 * scheduleSql in a CTE, pass it through the event's TimeZoneDisplay strategy, and either filter it
 * by a date label or group it into date labels. Every cursor is tied to its URI with
 * setNotificationUri, and notifyForUri fans a my-schedule change out to the session and invitation
 * lists so their cursors refresh too.
 */
package com.pelnenix.bearing.client.util.db

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.model.User

/**
 * Content of one event database: content://AUTHORITY/events/<eventOid>/entity/<name>[/<oid>] reads a
 * table ("custom-lists" is custom_list_items, other names with - for _); .../list/<name>[/<date>]
 * reads a joined list: "activity-tracks" (sessions), "my-schedule" (the user's schedule items),
 * "invitations" (pending invitations of the user), each also as "<list>-dates" for the date spinner.
 */
class EventContentProvider : ReadOnlyContentProvider() {

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val segments = uri.pathSegments
        // At least events/<eventOid>/<entity|list>/<name> is needed; shorter or foreign paths give
        // null.
        if (segments.size < 4 || segments[0] != "events") return null
        val db = StorageManager.getInstance().getDatabase(DBContext.EventDb(segments[1]))
        val where = ArrayList<String>()
        val args = ArrayList<String>()
        // Parenthesized so an OR in the caller's selection stays inside its own group when more
        // conditions are ANDed on.
        selection?.takeIf { it.isNotEmpty() }?.let { where.add("($it)") }
        val cursor = if (segments[2] == "entity") {
            // E.g. "schedule-items" reads schedule_items, and "custom-lists" reads
            // custom_list_items.
            val table = if (segments[3] == "custom-lists") "custom_list_items" else segments[3].replace('-', '_')
            segments.getOrNull(4)?.let { where.add("oid = ?") }
            // Argument order follows where: the caller's args first, then the oid of segment 4 for
            // "oid = ?".
            args.addAll(selectionArgs.orEmpty())
            segments.getOrNull(4)?.let { args.add(it) }
            db.query(table, projection, where.joinToString(" AND ").ifEmpty { null }, args.toTypedArray(), null, null, sortOrder)
        } else {
            // The time zone strategy needs the Event row, so an unknown event oid gives null.
            val event = SyncObject.findFirstByOid(Event::class.java, segments[1]) ?: return null
            val strategy = TimeZoneDisplay.getTimeZoneStrategy(event)
            // Both "my-schedule" and "my-schedule-dates" select the same SQL; the suffix only
            // chooses the branch below.
            val name = segments[3].removeSuffix("-dates")
            // invitations appends to the WHERE that scheduleSql(true) ends with, keeping items
            // whose invitation for the user is pending and where the user is not the organizer;
            // unknown names give null.
            val listSql = when (name) {
                "activity-tracks" -> scheduleSql(false)
                "my-schedule" -> scheduleSql(true)
                "invitations" -> scheduleSql(true) + " AND i.state = 'pending' AND ifnull(i.is_organizer, '0') IN ('0', 'f', 'false')"
                else -> return null
            }
            // Binds the one ? of the CTE, i.ident = ?, to the user's ident, or to an empty string
            // when there is none.
            args.add(User.getInstance().ident.orEmpty())
            // These localized labels are both the texts of the before and after date groups and
            // the date segments a list URI uses to select those groups.
            val before = context!!.getString(R.string.schedule_schedule_before_event)
            val after = context!!.getString(R.string.schedule_schedule_after_event)
            val table = "WITH list AS ($listSql) SELECT * FROM ${strategy.getTableOrSubquery("list")}"
            if (segments[3].endsWith("-dates")) {
                // The two label ? in the CASE come before the ident ? of the CTE in the SQL text,
                // so they go in front: args are [before, after, ident].
                args.addAll(0, listOf(before, after))
                // Each display_text group gets its earliest start as a julian day for _id, so
                // ORDER BY _id lists the date labels chronologically.
                db.rawQuery("SELECT min(julianday(start_datetime)) AS _id, CASE WHEN ${strategy.beforeEventExpression} THEN ? " +
                        "WHEN ${strategy.afterEventExpression} THEN ? ELSE ${strategy.displayTimeExpression} END AS display_text " +
                        "FROM ($table) GROUP BY display_text ORDER BY _id", args.toTypedArray())
            } else {
                args.addAll(selectionArgs.orEmpty())
                // Args then read [ident, caller args, date], matching the order of ? in the SQL:
                // CTE, selection, date comparison. A segment equal to the before or after label
                // filters with that expression; any other value is compared to
                // dateComparisonExpression.
                when (val date = segments.getOrNull(4)) {
                    null -> Unit
                    before -> where.add(strategy.beforeEventExpression)
                    after -> where.add(strategy.afterEventExpression)
                    else -> where.add("${strategy.dateComparisonExpression} = ?").also { args.add(date) }
                }
                val columns = projection?.joinToString(", ") ?: "*"
                // The presenter and tagging LEFT JOINs repeat a row for each speaker and tag;
                // GROUP BY oid folds them back to one row per item.
                db.rawQuery("SELECT $columns FROM ($table)" + (if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")) +
                        " GROUP BY oid" + (sortOrder?.let { " ORDER BY $it" } ?: ""), args.toTypedArray())
            }
        }
        // The cursor reloads when this URI or one below it is notified, e.g. by notifyForUri.
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    companion object {
        const val AUTHORITY = "com.pelnenix.app4ASPJI1Gar.event.provider"

        /** Sessions (mySchedule false) or the user's schedule items, with the user's invitation (bound ident). */
        private fun scheduleSql(mySchedule: Boolean) = "SELECT ${if (mySchedule) "si" else "a"}.oid AS oid, " +
                "coalesce(a.name, si.name) AS name, coalesce(a.description, si.note) AS description, " +
                "coalesce(a.start_datetime, si.start_datetime) AS start_datetime, coalesce(a.end_datetime, si.end_datetime) AS end_datetime, " +
                "coalesce(a.location_name, si.location) AS location_name, a.location_oid AS location_oid, a.track_oid AS track_oid, " +
                "t.name AS track_name, t.color AS track_color, a.featured AS featured, a.icon_name AS icon_name, " +
                "a.poll_available AS poll_available, a.session_state AS session_state, a.capacity_type AS capacity_type, " +
                "a.external_source AS session_external_source, (SELECT asset_url FROM assets WHERE entity_table_name = 'activities' " +
                "AND entity_record_oid = a.oid ORDER BY position LIMIT 1) AS asset_url, coalesce(a.oid, si.activity_oid) AS activity_oid, " +
                "si.oid AS schedule_item_oid, si.registration_status AS registration_status, si.appointment_type AS appointment_type, " +
                "si.status AS status, i.ident AS my_invitation_ident, i.state AS my_invitation_state, " +
                "i.is_organizer AS my_invitation_is_organizer, instr(ifnull(si.available_actions, ''), 'edit') > 0 AS is_editable, " +
                "(SELECT count(*) FROM schedule_item_invitees x WHERE x.schedule_item_oid = si.oid AND ifnull(x.is_organizer, '0') IN ('0', 'f', 'false')) AS sent_invitees_count, " +
                "(SELECT count(*) FROM schedule_item_invitees x WHERE x.schedule_item_oid = si.oid AND ifnull(x.is_organizer, '0') IN ('0', 'f', 'false') " +
                "AND ifnull(x.state, '') != 'declined') AS non_declined_sent_invitees_count, " +
                "p.person_oid AS speaker_oid, tg.tag_oid AS tag_oid, b.oid AS bookmark_oid FROM " +
                (if (mySchedule) "schedule_items si LEFT JOIN activities a ON a.oid = si.activity_oid"
                else "activities a LEFT JOIN schedule_items si ON si.activity_oid = a.oid AND ifnull(si.status, '') != 'removed'") +
                " LEFT JOIN tracks t ON t.oid = a.track_oid LEFT JOIN schedule_item_invitees i ON i.schedule_item_oid = si.oid AND i.ident = ?" +
                " LEFT JOIN presenters p ON p.activity_oid = a.oid LEFT JOIN taggings tg ON tg.entity_table_name = 'activities' AND tg.entity_record_oid = a.oid" +
                " LEFT JOIN compass_items b ON b.share_type = 'BOOKMARK' AND b.entity_table_name = 'activities' AND b.entity_record_oid = a.oid" +
                " AND ifnull(b.status, '') != 'deleted'" + (if (mySchedule) " WHERE ifnull(si.status, '') != 'removed'" else "")

        /** The event's content: observers of it with descendants see every change the event's URIs are notified of. */
        fun eventUri(eventOid: String?): Uri.Builder =
            Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("events").appendPath(eventOid.orEmpty())

        @JvmStatic
        fun buildEntityUri(eventOid: String?, entityName: String): Uri.Builder = eventUri(eventOid).appendPath("entity").appendPath(entityName)

        @JvmStatic
        fun buildEntityUri(event: Event?, entityName: String): Uri.Builder = buildEntityUri(event?.oid, entityName)

        @JvmStatic
        fun buildListUri(eventOid: String?, listName: String): Uri.Builder = eventUri(eventOid).appendPath("list").appendPath(listName)

        @JvmStatic
        fun buildListUri(event: Event?, listName: String): Uri.Builder = buildListUri(event?.oid, listName)

        /** Notifies the uri; a change of the user's schedule also reaches the session and invitation lists. */
        @JvmStatic
        fun notifyForUri(uri: Uri, event: Event?, resolver: ContentResolver) {
            resolver.notifyChange(uri, null)
            // Segment 3 of a list URI is its name; a my-schedule change also notifies
            // activity-tracks and invitations, since both lists join the user's schedule items.
            if (uri.pathSegments.getOrNull(3) == "my-schedule") {
                resolver.notifyChange(buildListUri(event, "activity-tracks").build(), null)
                resolver.notifyChange(buildListUri(event, "invitations").build(), null)
            }
        }
    }
}
