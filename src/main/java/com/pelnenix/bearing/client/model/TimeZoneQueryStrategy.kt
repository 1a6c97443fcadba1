package com.pelnenix.bearing.client.model

/**
 * Each subclass supplies the SQL pieces that decide in which time zone an event's dates are shown
 * and compared.
 */
abstract class TimeZoneQueryStrategy(protected val event: Event) {

  abstract val displayTimeExpression: String
  abstract val afterEventExpression: String
  abstract val beforeEventExpression: String
  abstract val dateComparisonExpression: String

  /**
   * Method for returning a table or subquery for the start_datetime field.
   * @param tableName - the name of the table being queried
   * @return String - the name of the table or the subquery to be used in the query.
   */
  abstract fun getTableOrSubquery(tableName: String): String
}
