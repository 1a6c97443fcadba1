package com.pelnenix.bearing.client.eventguide.detail.appointment

/** SQL pieces for reading the attendees invited to an appointment (a custom schedule item). */
object AppointmentDataModel {
    /** Invitee rows of schedule items joined with the attendee each one names. */
    const val SCHEDULE_INVITEES_ATTENDEE_TABLE =
        "schedule_item_invitees INNER JOIN attendees ON (schedule_item_invitees.ident = attendees.ident)"

    /** With no projection the query returns the attendee's own columns only. */
    @JvmField
    val appointmentAttendeeProjectionMap: Map<String, String> = mapOf("attendees.*" to "attendees.*")
}
