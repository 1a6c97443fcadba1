/*
 * Asks the user for a target account for the contact export and reports the tap through the
 * delegate.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export

import android.accounts.Account
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.R

/** Lists the accounts given in the "accounts" argument, plus the device itself (a null account). */
class AccountSelectionDialog : DialogFragment() {

    interface AccountSelectionDelegate {
        fun onSelectAccount(account: Account?)
    }

    /**
     * Not kept in the arguments, so after recreation a tap does nothing unless setDelegate is
     * called again.
     */
    private var delegate: AccountSelectionDelegate? = null

    fun setDelegate(delegate: AccountSelectionDelegate?) {
        this.delegate = delegate
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("DEPRECATION")
        val parcels = arguments?.getParcelableArray("accounts")
        // Parcelables that are not Accounts are dropped. Example: two accounts give three rows,
        // and index 2 maps to null, the device.
        val accounts: List<Account?> = parcels.orEmpty().filterIsInstance<Account>() + listOf(null)
        val names = accounts.map { it?.name ?: getString(R.string.export_contacts_device) }.toTypedArray()
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.export_contacts_select_account)
                .setItems(names) { _, which -> delegate?.onSelectAccount(accounts[which]) }
                .create()
    }
}
