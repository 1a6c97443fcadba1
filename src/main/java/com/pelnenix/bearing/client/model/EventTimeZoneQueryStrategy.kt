/*
 * SQL fragments that compare start_datetime exactly as stored, with no offset conversion, and that
 * query the table directly.
 */
package com.pelnenix.bearing.client.model

import com.pelnenix.util.singleQuoted

class EventTimeZoneQueryStrategy(event: Event) : TimeZoneQueryStrategy(event) {
    override val displayTimeExpression: String = "strftime('%Y %m %d %w', start_datetime)"
    override val dateComparisonExpression: String = "strftime('%Y-%m-%d', start_datetime)"

    override fun getTableOrSubquery(tableName: String): String = tableName

    override val beforeEventExpression: String
        get() = "start_datetime < ${event.getStartDateString()?.singleQuoted}"

    /**
     * A datetime string on the day after the end date sorts above that bare date, so items from
     * that day onward count as after.
     */
    override val afterEventExpression: String
        get() = "start_datetime > date(${event.getEndDateString()?.singleQuoted}, '1 day')"
}
