/*
 * SQL fragments that shift each row's start_datetime by its utc_offset into device local time
 * before comparing or formatting. getTableOrSubquery wraps the table in a subquery that adds the
 * event's offset columns. Every expression below refers to utc_offset, so it only works against
 * that subquery.
 */
package com.pelnenix.bearing.client.model

import com.pelnenix.util.singleQuoted

class LocalTimeZoneQueryStrategy(event: Event) : TimeZoneQueryStrategy(event) {

    /**
     * The result must be the FROM source, because it supplies the utc_offset column that the other
     * expressions use.
     */
    override fun getTableOrSubquery(tableName: String): String =
            "(SELECT ${event.getUtcOffsets()}, $tableName.* FROM $tableName)"

    /**
     * The event's start is shifted by the same row's utc_offset, so both sides compare as local
     * dates.
     */
    override val beforeEventExpression: String
        get() = "date(start_datetime, utc_offset, 'localtime') < date(${event.getStartDateTimeString()?.singleQuoted}, utc_offset, 'localtime')"

    override val afterEventExpression: String
        get() = "date(start_datetime, utc_offset, 'localtime') > date(${event.getEndDateTimeString()?.singleQuoted}, utc_offset, 'localtime')"

    override val dateComparisonExpression: String
        get() = "strftime('%Y-%m-%d', start_datetime, utc_offset, 'localtime')"

    override val displayTimeExpression: String
        get() = "strftime('%Y %m %d %w', start_datetime, utc_offset, 'localtime')"

    companion object
}
