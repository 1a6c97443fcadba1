/*
 * Turns rows of a schedule query cursor into flat ScheduleListItemData records for the schedule
 * list. buildScheduleListItemData walks the cursor, and toScheduleListItemData reads each row by
 * column name. It parses text columns into booleans and counts through coerceToBoolean and
 * getIntFromString. It then derives isScheduled, isReservationPending and isProcessingUserAction
 * from the schedule item oid and the registration status. Those scheduling and session fields
 * later feed getCapacityStatus, which passes them on to Session.getCapacityStatus.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.database.Cursor
import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.CCLogger
import com.pelnenix.util.asSequence
import com.pelnenix.util.getStringOrNull

class ScheduleListItemData {
    @JvmField var oid: String? = null
    @JvmField var name: String? = null
    @JvmField var location: String? = null
    @JvmField var track: String? = null
    @JvmField var trackColor: String? = null
    fun setDescription(description: String?) {}
    @JvmField var startDateTime: String? = null
    @JvmField var endDateTime: String? = null
    @JvmField var assetUrl: String? = null
    @JvmField var iconName: String? = null
    @JvmField var scheduleItemOid: String? = null
    @JvmField var isEditable: Boolean = false
    var registrationStatus: String? = null
    @JvmField var myInvitationState: String? = null
    @JvmField var isOrganizer: Boolean = false
    @JvmField var numOfInviteesSent: Int = 0
    @JvmField var numOfNonDeclinedSent: Int = 0
    @JvmField var activityOid: String? = null
    /**
     * True when the row has a non-empty schedule_item_oid, except that a pending registration
     * forces it back to false during cursor conversion.
     */
    @JvmField var isScheduled: Boolean = false
    @JvmField var isReservationPending: Boolean = false
    @JvmField var isProcessingUserAction: Boolean = false
    @JvmField var sessionState: String? = null
    @JvmField var capacityType: String? = null
    @JvmField var appointmentType: String? = null

    /**
     * Private, so it is set only by setSessionExternalSource or by the companion's cursor
     * conversion, which can reach it because it is inside the class.
     */
    private var sessionExternalSource: String? = null

    fun setSessionExternalSource(sessionExternalSource: String?) {
        this.sessionExternalSource = sessionExternalSource
    }

    /**
     * Uses the flags derived during cursor conversion, so for a pending registration it passes
     * isScheduled false and isReservationPending true.
     */
    fun getCapacityStatus(isSessionCapacityIntegrationEnabled: Boolean, user: User): Int {
        return Session.getCapacityStatus(
            isScheduled, capacityType, sessionState, isReservationPending, isSessionCapacityIntegrationEnabled,
            sessionExternalSource, user
        )
    }

    companion object {
        private val TAG: String = ScheduleListItemData::class.java.simpleName

        /**
         * Coerces a string value to a Bool. Null and empty values are treated as false.
         *
         * @param value - The string value to coerce.
         * @returns true for a single character of "1" or "t" (any case), otherwise the parsed value of a longer string
         */
        private fun coerceToBoolean(value: String?): Boolean {
            if (value == null) {
                return false
            }

            // A single character is treated as a flag; longer strings are a full boolean representation.
            if (value.length == 1) {
                // Don't use Kotlin's String.toBoolean() here, as that would treat Integer values as false.
                return "1" == value || value.equals("t", ignoreCase = true)
            } else if (value.isEmpty()) {
                // Reached only for the empty string, since the single-character case is tested
                // first.
                return false
            } else {
                // parseBoolean ignores case, so "TRUE" gives true, while "yes" or "1.0" give
                // false; single characters such as "T" or "1" are true and "0" or "y" are false.
                return java.lang.Boolean.parseBoolean(value)
            }
        }

        /**
         * A null column value reads as false.
         */
        private fun Cursor.getBooleanFromString(columnName: String): Boolean {
            return coerceToBoolean(this.getStringOrNull(columnName))
        }

        private fun Cursor.getIntFromString(columnName: String): Int {
            // Stays 0 for a null column and for text that toInt rejects, such as "abc", " 5" or a
            // number beyond Int range; only the parse failure is logged.
            var stringToInt = 0
            try {
                val integerString = this.getStringOrNull(columnName)
                if (integerString != null) {
                    stringToInt = integerString.toInt()
                }
            } catch (e: NumberFormatException) {
                CCLogger.warn(
                    TAG,
                    "ScheduleListItemViewModel",
                    "parseStringToInt",
                    e
                )
            }
            return stringToInt
        }

        /**
         * Bind values of current DB record into final schedule list item data
         * and applies any additional user data values
         */
        fun Cursor.toScheduleListItemData(): ScheduleListItemData {
            // Each column is looked up by name in the row the cursor is currently on, so the
            // caller must position the cursor before calling.
            return ScheduleListItemData().apply {
                this.oid = this@toScheduleListItemData.getStringOrNull("oid")
                this.name = this@toScheduleListItemData.getStringOrNull("name")
                this.location = this@toScheduleListItemData.getStringOrNull("location_name")
                this.track = this@toScheduleListItemData.getStringOrNull("track_name")
                this.trackColor = this@toScheduleListItemData.getStringOrNull("track_color")
                this.setDescription(this@toScheduleListItemData.getStringOrNull("description"))
                this.startDateTime = this@toScheduleListItemData.getStringOrNull("start_datetime")
                this.endDateTime = this@toScheduleListItemData.getStringOrNull("end_datetime")
                this.assetUrl = this@toScheduleListItemData.getStringOrNull("asset_url")
                this.iconName = this@toScheduleListItemData.getStringOrNull("icon_name")
                this.scheduleItemOid = this@toScheduleListItemData.getStringOrNull("schedule_item_oid")
                this.registrationStatus =
                    this@toScheduleListItemData.getStringOrNull("registration_status")
                this.activityOid = this@toScheduleListItemData.getStringOrNull("activity_oid")
                this.myInvitationState =
                    this@toScheduleListItemData.getStringOrNull("my_invitation_state")
                this.isEditable = this@toScheduleListItemData.getBooleanFromString("is_editable")
                this.isOrganizer =
                    this@toScheduleListItemData.getBooleanFromString("my_invitation_is_organizer")
                this.numOfInviteesSent =
                    this@toScheduleListItemData.getIntFromString("sent_invitees_count")
                this.numOfNonDeclinedSent =
                    this@toScheduleListItemData.getIntFromString("non_declined_sent_invitees_count")
                // Must run after scheduleItemOid is read and before the registration-status block
                // below, which may override it; a null or empty oid gives false.
                this.isScheduled = !this.scheduleItemOid.isNullOrEmpty()
                this.sessionState = this@toScheduleListItemData.getStringOrNull("session_state")
                this.capacityType = this@toScheduleListItemData.getStringOrNull("capacity_type")
                this.sessionExternalSource =
                    this@toScheduleListItemData.getStringOrNull("session_external_source")
                this.appointmentType =
                    this@toScheduleListItemData.getStringOrNull("appointment_type")

                // Process User Actions
                if (this.registrationStatus != null &&
                    (ScheduleItem.RegistrationStatus.pending_registration.name == this.registrationStatus ||
                        ScheduleItem.RegistrationStatus.pending_unregistration.name == this.registrationStatus)
                ) {
                    // Both pending states mark the item as busy and reservation-pending. For
                    // example, pending_unregistration with an oid stays scheduled, while
                    // pending_registration is shown as unscheduled even when an oid is present.
                    this.isProcessingUserAction = true
                    this.isReservationPending = true
                    if (this.registrationStatus == ScheduleItem.RegistrationStatus.pending_registration.name) {
                        this.isScheduled = false
                    }
                }
            }
        }

        @JvmStatic
        fun buildScheduleListItemData(cursor: Cursor?): List<ScheduleListItemData> {
            // toList runs inside use, so every row is converted before the cursor is closed;
            // returning the lazy sequence out of use would leave it reading a closed cursor. A
            // null cursor gives an empty list.
            return cursor?.use {
                cursor.asSequence()
                    .map { it.toScheduleListItemData() }
                    .toList()
            } ?: listOf()
        }
    }
}
