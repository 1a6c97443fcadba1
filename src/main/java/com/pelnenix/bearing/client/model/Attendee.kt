package com.pelnenix.bearing.client.model

/**
 * Merges the contact information stored in the contact object into the given
 * attendee object. Fields excluded on serialization and empty values are skipped.
 *
 * @param contact to merge into the Attendee.
 */
fun Attendee.mergeContact(contact: Contact) {
    // Null or empty contact values are skipped, so a merge never clears a field already set on the
    // attendee.
    contact.getContentValues().keySet().asSequence()
            .minus(SyncObject.jsonFieldsToExcludeOnSerialize())
            .map { key -> key to contact.getAsString(key) }
            .filterNot { (_, value) -> value.isNullOrEmpty() }
            .forEach { (key, value) -> put(key, value) }
}
