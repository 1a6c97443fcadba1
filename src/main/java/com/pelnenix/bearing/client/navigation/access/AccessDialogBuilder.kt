/*
 * Wraps a redirect URL into a login-prompt DialogFragment. build stores the URL in the fragment's
 * arguments. The fragment's positive button hands the URL to AuthenticationHelper, and cancel only
 * dismisses.
 */
package com.pelnenix.bearing.client.navigation.access

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.account.AuthenticationHelper

/** Builds the "log in to continue" dialog; its button opens the login page that returns to [redirectUrl]. */
class AccessDialogBuilder(private val redirectUrl: String) {
    /**
     * The URL travels in the arguments, not in a field, so it survives the system recreating the
     * fragment.
     */
    fun build(): DialogFragment? = LoginDialogFragment().apply { arguments = Bundle().apply { putString(REDIRECT, redirectUrl) } }

    class LoginDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.access_login_title)
            .setMessage(R.string.access_login_message)
            .setPositiveButton(R.string.access_login_button) { _, _ ->
                AuthenticationHelper.redirectActivityToLoginPage(requireContext(), requireArguments().getString(REDIRECT))
            }
            .setNegativeButton(R.string.universal_cancel, null)
            .create()
    }

    private companion object {
        /**
         * Argument key shared by build and LoginDialogFragment.
         */
        const val REDIRECT = "redirect"
    }
}
