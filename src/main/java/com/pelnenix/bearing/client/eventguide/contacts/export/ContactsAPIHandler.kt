/*
 * Connects the event's contacts to the device address book. accounts offers the accounts whose
 * type has an uploading contacts sync adapter. exportContacts builds one batch of insert
 * operations for all accepted contacts and applies it in a single call. A failure is logged and
 * reported as zero.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.util.CCLogger

/** Device contacts access: accounts that can hold contacts, and the export of the event's contacts into one. */
class ContactsAPIHandler {
    /**
     * Recomputed on each read from the current sync adapters and accounts.
     */
    val accounts: Array<Account>
        get() {
            val contactTypes = ContentResolver.getSyncAdapterTypes()
                    .filter { it.authority == ContactsContract.AUTHORITY && it.supportsUploading() }
                    .map { it.accountType }.toSet()
            return AccountManager.get(ApplicationDelegate.getContext()).accounts
                    .filter { it.type in contactTypes }.toTypedArray()
        }

    /** Writes every accepted contact (name, organization, job title, email) into the account, or the device for null; returns how many. */
    fun exportContacts(account: Account?): Int {
        val contacts = SyncObject.findByCriteria(Contact::class.java, "status = ?", arrayOf(Contact.Status.accepted.name))
        val ops = ArrayList<ContentProviderOperation>()
        for (contact in contacts) {
            // Index of this contact's raw contact insert; the data rows refer back to it to get
            // its new id. Example: after a first contact with email (4 operations), the second
            // contact's first is 4.
            val first = ops.size
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account?.type)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account?.name).build())
            // Adds one data row of the given kind linked to this contact's raw contact; values may
            // be null.
            fun data(mimeType: String, vararg values: Pair<String, String?>) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, first)
                        .withValue(ContactsContract.Data.MIMETYPE, mimeType)
                        .apply { values.forEach { withValue(it.first, it.second) } }.build())
            }
            data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    CommonDataKinds.StructuredName.GIVEN_NAME to contact.getAsString("first_name"),
                    CommonDataKinds.StructuredName.FAMILY_NAME to contact.getAsString("last_name"))
            data(CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                    CommonDataKinds.Organization.COMPANY to contact.getAsString("organization_name"),
                    CommonDataKinds.Organization.TITLE to contact.getAsString("job_title"))
            // The email row is added only for a non-empty address, while the name and organization
            // rows are always added.
            contact.getAsString("email")?.takeIf { it.isNotEmpty() }?.let {
                data(CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS to it)
            }
        }
        // With no accepted contacts, no batch call is made.
        if (ops.isEmpty()) return 0
        return try {
            ApplicationDelegate.getContext().contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            // Counts contacts, not operations.
            contacts.size
        } catch (e: Exception) {
            // The error is logged and the caller sees zero exported.
            CCLogger.error("ContactsAPIHandler", "exportContacts", e.message)
            0
        }
    }
}
