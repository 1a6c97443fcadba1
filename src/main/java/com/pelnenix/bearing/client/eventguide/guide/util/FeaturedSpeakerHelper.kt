package com.pelnenix.bearing.client.eventguide.guide.util

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel
import com.pelnenix.bearing.client.model.GroupRestriction
import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.model.SyncObject

object FeaturedSpeakerHelper {
    /** Featured people who present at least one session and whom the user may see, by name. */
    @JvmStatic
    fun getFeaturedSpeakers(): List<PersonViewModel> =
        SyncObject.findByCriteria(Person::class.java, "featured = ? AND oid IN (SELECT person_oid FROM presenters)",
                arrayOf("1"), "position, display_name COLLATE NOCASE ASC")
            .filter { GroupRestriction.isUserAllowedToViewEntity("people", it.oid) }
            .map { person ->
                object : PersonViewModel() {}.apply {
                    oid = person.oid ?: ""
                    tableName = "people"
                    imageUrl = person.getAsString("asset_url") ?: ""
                    firstName = person.getAsString("first_name") ?: ""
                    lastName = person.getAsString("last_name") ?: ""
                    displayName = person.displayName.takeUnless { it.isNullOrEmpty() } ?: "$firstName $lastName".trim()
                    title = person.getAsString("title") ?: ""
                    organization = person.getAsString("organization_name") ?: ""
                }
            }
}
