/*
 * Handles a click in the event access dialog: it stores the typed code on the dialog, then checks
 * it using the dialog as scope and delegate.
 */
package com.pelnenix.bearing.client.navigation.access

import android.content.Context
import android.view.View

internal class CheckEventAccessDialogClickListener(private val dialog: CheckEventAccessDialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.shortCode = dialog.eventCodeView?.text?.toString()
        dialog.context?.run {
            // The check is skipped when the dialog has no context.
            checkEventPassword(this, dialog.shortCode, dialog.lightWeightEvent!!, dialog.isDownloaded, dialog, dialog)
        }
    }
}
