/*
 * Builds the SQL selection text, its arguments, the sort order and the content URI used to query a
 * schedule list. Callers set optional criteria on Builder, then build() runs each set criterion
 * through ParamBuilder.stepIf. That method wraps each clause in parentheses, joins clauses with
 * AND and appends their arguments in placeholder order. The resulting helper keeps the builder:
 * sortOrder is copied at construction, while listUri is computed from the builder on first access.
 */
package com.pelnenix.bearing.client.eventguide.schedule

import android.net.Uri
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.util.CCLogger

/**
 * The builder is held so listUri can read its state lazily; selection and selectionArgsValue are
 * the joined clause text and placeholder values produced by build().
 */
class ScheduleCriteriaHelper private constructor(
    builder: Builder,
    val selection: String,
    private val selectionArgsValue: Array<String>
) {
    companion object {
        /**
         * Matches rows whose invitation ident, with NULL read as an empty string, equals the
         * single argument, or rows with no invitation ident but an activity oid; the caller
         * supplies that one argument, and because the text contains OR, build() wraps it in
         * parentheses.
         */
        @JvmStatic
        fun getUserFilterCriteria(): String {
            return "ifnull(my_invitation_ident, '') = ? OR (my_invitation_ident IS NULL AND activity_oid IS NOT NULL)"
        }
    }

    class Builder {
        private var listName: String? = null
        /**
         * Either the before-event or after-event string resource, which selects an event-relative
         * expression, or a literal value compared against the date expression; a non-empty value
         * is also appended to the list URI as a path segment.
         */
        private var dateValue: String? = null
        private var searchTerm: String? = null
        private var selectedEvent: Event? = null
        private var scheduleFilter: ScheduleFilter? = null
        /**
         * Rows whose invitation state equals this state's value are excluded, with a NULL state
         * compared as an empty string.
         */
        private var ignoreState: ScheduleItemInvitee.State? = null
        private var userIdent: String? = null
        private var startTimeBefore: String? = null
        private var startTimeAfter: String? = null
        private var endTimeBefore: String? = null
        private var endTimeAfter: String? = null

        /**
         * Specify the name of the list whose content URI is queried.
         */
        fun listName(listName: String?): Builder {
            this.listName = listName
            return this
        }

        /**
         * Specify a date to adjust the where clause parameters that is either a specific date value or one of the
         * event specific date range criteria.
         */
        fun dateValue(dateValue: String?): Builder {
            this.dateValue = dateValue
            return this
        }

        fun searchTerm(searchTerm: String?): Builder {
            this.searchTerm = searchTerm
            return this
        }

        fun selectedEvent(selectedEvent: Event?): Builder {
            this.selectedEvent = selectedEvent
            return this
        }

        fun scheduleFilter(scheduleFilter: ScheduleFilter?): Builder {
            this.scheduleFilter = scheduleFilter
            return this
        }

        fun ignoreState(state: ScheduleItemInvitee.State?): Builder {
            ignoreState = state
            return this
        }

        fun onlyLoggedInUser(userIdent: String?): Builder {
            this.userIdent = userIdent
            return this
        }

        fun startTimeBefore(startTimeBefore: String?): Builder {
            this.startTimeBefore = startTimeBefore
            return this
        }

        fun startTimeAfter(startTimeAfter: String?): Builder {
            this.startTimeAfter = startTimeAfter
            return this
        }

        fun endTimeBefore(endTimeBefore: String?): Builder {
            this.endTimeBefore = endTimeBefore
            return this
        }

        fun endTimeAfter(endTimeAfter: String?): Builder {
            this.endTimeAfter = endTimeAfter
            return this
        }

        //region Internal methods
        internal val sortOrder: String
            get() = "start_datetime, name COLLATE NOCASE ASC"

        /**
         * Uses the builder's event, or the globally selected event when none was set, and throws
         * IllegalArgumentException when listName is missing; because listUri is lazy, that failure
         * appears on first access rather than in build().
         */
        internal fun getListUri(): Uri {
            val event = selectedEvent ?: Event.getSelectedEvent()
            require(listName != null) { "listName must be set" }

            // listName is a mutable property and is not smart-cast after require, so orEmpty only
            // satisfies the type.
            val builder = EventContentProvider.buildListUri(event, listName.orEmpty())
            if (!dateValue.isNullOrEmpty()) {
                builder.appendPath(dateValue)
            }

            return builder.build()
        }

        /**
         * build() calls this only when dateValue is non-empty and selectedEvent is set, so both
         * checks pass there; a before- or after-event value adds an expression with no argument,
         * and any other value adds one "= ?" comparison with dateValue as its argument.
         */
        private fun buildDateValueQuery(selectionBuilder: StringBuilder, selectionArgsList: MutableList<String>) {
            val selectionArgs = ArrayList<String>()

            // Step -- before event date query
            requireNotNull(selectedEvent) { "selectedEvent is required to be not null" }

            // The !! is needed because selectedEvent is a mutable property and the check above
            // does not smart-cast it.
            val timeZoneStrategy = TimeZoneDisplay.getTimeZoneStrategy(selectedEvent!!)
            requireNotNull(dateValue) { "dateValue is required to be not null" }

            val comparison: String = if (dateValue == ApplicationDelegate.getContext().resources.getString(R.string.schedule_schedule_before_event)) {
                timeZoneStrategy.beforeEventExpression
            } else if (dateValue == ApplicationDelegate.getContext().resources.getString(R.string.schedule_schedule_after_event)) {
                timeZoneStrategy.afterEventExpression
            } else {
                selectionArgs.add(dateValue.orEmpty())
                "${timeZoneStrategy.dateComparisonExpression} = ?"
            }

            selectionBuilder.append(comparison)
            selectionArgsList.addAll(selectionArgs)
        }

        private fun buildSearchTermQuery(selectionBuilder: StringBuilder, selectionArgsList: MutableList<String>) {
            // Step -- 'Search' query
            selectionBuilder.append("name LIKE ? OR description LIKE ?")
            // Both placeholders get the same pattern: with searchTerm "tea", the arguments are
            // "%tea%" and "%tea%", matching any name or description containing "tea".
            selectionArgsList.add("%${searchTerm}%")
            selectionArgsList.add("%${searchTerm}%")
        }

        private fun buildIgnoreStateQuery(selectionBuilder: StringBuilder, selectionArgsList: MutableList<String>) {
            // Step -- Ignore state
            selectionBuilder.append("ifnull(my_invitation_state, '') != ?")

            // The argument is added only when the state yields a non-null value.
            ignoreState?.value()?.let { value ->
                selectionArgsList.add(value)
            }
        }
        //endregion

        /**
         * Create and return a [ScheduleCriteriaHelper] instance that contains the selection criteria
         * and associated arguments.
         */
        fun build(): ScheduleCriteriaHelper {
            // Example: with only searchTerm "tea" and onlyLoggedInUser "u1" set, the selection
            // becomes "(name LIKE ? OR description LIKE ?) AND (<user criteria>)" with arguments
            // "%tea%", "%tea%", "u1". Argument order follows step order, so reordering the steps
            // keeps placeholders and values aligned.
            val builder = ParamBuilder()

            // Region Parameter -- Date with before event, after event or specific value
            builder.stepIf(
                !dateValue.isNullOrEmpty() && selectedEvent != null
            ) {
                buildDateValueQuery(
                    builder.tempBuilder,
                    builder.tempArgsList
                )
            }

            // Region Parameter -- Search Term
            builder.stepIf(!searchTerm.isNullOrEmpty()) {
                buildSearchTermQuery(
                    builder.tempBuilder,
                    builder.tempArgsList
                )
            }

            // Region Parameter -- Item Filter
            builder.stepIf(
                scheduleFilter?.hasFilter() == true
            ) {
                // The filter writes its own clause and arguments into the temp buffers; stepIf
                // runs it only when hasFilter() is true.
                scheduleFilter?.buildFilterQuery(
                    builder.tempBuilder,
                    builder.tempArgsList
                )
            }

            // Region Parameter -- Ignore State
            builder.stepIf(ignoreState != null) {
                buildIgnoreStateQuery(
                    builder.tempBuilder,
                    builder.tempArgsList
                )
            }

            // Region Parameter -- Show Only Logged In User
            builder.stepIf(!userIdent.isNullOrEmpty()) {
                // Inside stepIf the lambda receiver is tempBuilder, so a bare append writes to the
                // same buffer the helper methods receive.
                append(getUserFilterCriteria())
                builder.tempArgsList.add(userIdent.orEmpty())
            }

            // Region Parameter -- Start Date Before
            builder.stepIf(startTimeBefore != null) {
                // These comparisons are strict, so a row starting exactly at the bound is
                // excluded; an empty string set here is still passed as the argument.
                append("start_datetime < ?")
                builder.tempArgsList.add(startTimeBefore.orEmpty())
            }

            // Region Parameter -- Start Date After
            builder.stepIf(startTimeAfter != null) {
                append("start_datetime > ?")
                builder.tempArgsList.add(startTimeAfter.orEmpty())
            }

            // Region Parameter -- End Date Before
            builder.stepIf(endTimeBefore != null) {
                append("end_datetime < ?")
                builder.tempArgsList.add(endTimeBefore.orEmpty())
            }

            // Region Parameter -- End Date After
            builder.stepIf(endTimeAfter != null) {
                append("end_datetime > ?")
                builder.tempArgsList.add(endTimeAfter.orEmpty())
            }

            return ScheduleCriteriaHelper(
                this,
                builder.selectionBuilder.toString(),
                builder.selectionArgsList.toTypedArray<String>()
            )
        }

        /**
         * selectionBuilder and selectionArgsList accumulate the final result, while tempBuilder
         * and tempArgsList hold one step's clause and are cleared after each step; a step must
         * therefore write its clause and arguments only to the temp pair.
         */
        class ParamBuilder {
            val selectionBuilder = StringBuilder()
            val selectionArgsList = mutableListOf<String>()
            val tempBuilder = StringBuilder()
            val tempArgsList = mutableListOf<String>()

            inline fun stepIf(condition: Boolean, block: StringBuilder.() -> Unit) {
                if (condition) {
                    block(tempBuilder)
                    // A step that wrote no clause text also has its arguments discarded, so stray
                    // arguments cannot shift the placeholders of later steps.
                    if (tempBuilder.isEmpty()) {
                        CCLogger.error("ScheduleCriteriaHelper.Builder.ParamBuilder", "stepIf", "Selection builder wasn't used when step check passed")
                        tempBuilder.setLength(0)
                        tempArgsList.clear()
                    } else {
                        // Every clause needs parens, so an "OR" in it stays inside; non-first
                        // clauses also need an "AND"
                        if (selectionBuilder.isNotEmpty()) {
                            selectionBuilder.append(" AND ")
                        }
                        selectionBuilder.append("(").append(tempBuilder).append(")")
                        selectionArgsList.addAll(tempArgsList)

                        // Reset the temporary builders after use.
                        tempBuilder.setLength(0)
                        tempArgsList.clear()
                    }
                }
            }
        }
    }

    /**
     * Copied at construction; rows are ordered by start time, then by case-insensitive name.
     */
    val sortOrder: String = builder.sortOrder

    /**
     * Evaluated on first access from the builder's current state, so builder changes made after
     * build() but before that access affect the URI.
     */
    val listUri: Uri by lazy { builder.getListUri() }

    /**
     * When no step added a clause, no arguments were added either, and null is returned instead of
     * an empty array.
     */
    val selectionArgs: Array<String>?
        get() = if (selection.isEmpty()) null else selectionArgsValue
}
