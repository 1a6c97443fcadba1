package com.pelnenix.bearing.client.eventguide.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/** A simple alert with a title, a message and one button. */
class AlertDialogFragment : DialogFragment() {
    private var listener: DialogInterface.OnClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
                .setTitle(args.getInt("title"))
                .setMessage(args.getInt("message"))
                .setPositiveButton(args.getInt("button"), listener)
                .create()
    }

    companion object {
        const val TAG = "alertDialog"

        @JvmStatic
        @JvmOverloads
        fun buildAndShowDialog(titleRes: Int, messageRes: Int, buttonRes: Int, activity: FragmentActivity?,
                               listener: DialogInterface.OnClickListener? = null): AlertDialogFragment? {
            if (activity == null || activity.isFinishing) return null
            val dialog = AlertDialogFragment()
            dialog.arguments = Bundle().apply {
                putInt("title", titleRes)
                putInt("message", messageRes)
                putInt("button", buttonRes)
            }
            dialog.listener = listener
            dialog.show(activity.supportFragmentManager, TAG)
            return dialog
        }
    }
}
