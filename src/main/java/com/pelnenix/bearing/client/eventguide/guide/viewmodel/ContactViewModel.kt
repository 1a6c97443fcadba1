package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import com.pelnenix.bearing.client.model.Contact

/** A contact tile; tapping it opens the contact's detail page. */
class ContactViewModel(contact: Contact) : PersonViewModel() {
    init {
        oid = contact.oid ?: ""
        tableName = "contacts"
        imageUrl = contact.getAsString("avatar_url") ?: ""
        firstName = contact.getAsString("first_name") ?: ""
        lastName = contact.getAsString("last_name") ?: ""
        displayName = "$firstName $lastName".trim()
        title = contact.getAsString("job_title") ?: ""
        organization = contact.getAsString("organization_name") ?: ""
    }
}
