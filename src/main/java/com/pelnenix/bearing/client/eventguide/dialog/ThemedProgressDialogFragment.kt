package com.pelnenix.bearing.client.eventguide.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** Indeterminate progress dialog with a title; cancelling it calls the cancel listener. */
class ThemedProgressDialogFragment : DialogFragment() {
    private var title: String? = null
    private var cancelListener: (() -> Unit)? = null

    fun setTitle(title: String) {
        this.title = title
    }

    fun setOnCancelListener(listener: () -> Unit) {
        cancelListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val padding = (24 * resources.displayMetrics.density).toInt()
        val progress = ProgressBar(requireContext()).apply { isIndeterminate = true; setPadding(padding, padding, padding, padding) }
        return AlertDialog.Builder(requireContext()).setTitle(title).setView(progress).create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelListener?.invoke()
    }
}

/** Dismisses the dialog if it is still shown; safe on null and after state was saved. */
fun ThemedProgressDialogFragment?.dismissProgressDialog() {
    if (this != null && isAdded) {
        dismissAllowingStateLoss()
    }
}
