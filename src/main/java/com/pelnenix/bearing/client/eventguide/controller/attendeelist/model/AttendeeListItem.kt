/*
 * A builder fills a person row from an attendee, then lets firstName and avatarUrl be overridden,
 * and build joins the names. Each call simply overwrites fields, so overrides must come after
 * fromAttendee, or fromAttendee replaces them.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model

import com.pelnenix.bearing.client.model.Attendee

/** A person row of an attendee list, built from an attendee with optional overrides. */
class AttendeeListItem private constructor(
    val name: String,
    val title: String?,
    val organization: String?,
    val avatarUrl: String?,
    val initials: String?
) {
    class Builder {
        private var firstName: String? = null
        private var lastName: String? = null
        private var title: String? = null
        private var organization: String? = null
        private var avatarUrl: String? = null
        private var initials: String? = null

        fun fromAttendee(attendee: Attendee) = apply {
            firstName = attendee.firstName
            lastName = attendee.lastName
            title = attendee.jobTitle
            organization = attendee.organizationName
            avatarUrl = attendee.avatarUrl
            initials = attendee.initials
        }

        fun firstName(firstName: String) = apply { this.firstName = firstName }

        fun avatarUrl(avatarUrl: String) = apply { this.avatarUrl = avatarUrl }

        /**
         * Null and blank name parts are dropped: "Ana" and " " give "Ana", and no parts at all
         * give "".
         */
        fun build() = AttendeeListItem(
            listOfNotNull(firstName, lastName).filter { it.isNotBlank() }.joinToString(" "),
            title, organization, avatarUrl, initials
        )
    }
}
