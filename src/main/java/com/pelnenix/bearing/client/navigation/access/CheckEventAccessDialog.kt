/*
 * Asks for an event access code in an AlertDialog whose content, a single-line field above a
 * hidden progress bar, is built in code. In onStart the OK button gets a
 * CheckEventAccessDialogClickListener that is given this dialog. As CheckPasswordDelegate, the
 * dialog then shows or hides the progress bar, starts the success intent and dismisses itself, or
 * marks the field with an invalid-code error. Its coroutine scope runs on the main dispatcher and
 * is cancelled in onDestroy.
 */
package com.pelnenix.bearing.client.navigation.access

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * "Enter the event's access code" dialog for [lightWeightEvent]: the code is checked with the
 * backend, then the event is opened ([isDownloaded]) or downloaded.
 */
class CheckEventAccessDialog : DialogFragment(), CoroutineScope, CheckPasswordDelegate {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or the other
     * children.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
    var shortCode: String? = null
    var eventCodeView: TextView? = null
    var lightWeightEvent: LightWeightEvent? = null
    var isDownloaded = false
    var trackedContext: TrackedParameterContext? = null
    private var progress: ProgressBar? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        eventCodeView = EditText(context).apply {
            setHint(R.string.access_code_hint)
            setSingleLine()
        }
        progress = ProgressBar(context).apply { visibility = View.GONE }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = resources.getDimensionPixelSize(R.dimen.content_padding)
            setPadding(padding, resources.getDimensionPixelSize(R.dimen.dialog_padding_top), padding, 0)
            addView(eventCodeView)
            addView(progress)
        }
        // Cancel keeps the default behavior of dismissing the dialog.
        return AlertDialog.Builder(context)
            .setTitle(R.string.access_code_title)
            .setView(content)
            .setPositiveButton(R.string.universal_ok, null)
            .setNegativeButton(R.string.universal_cancel, null)
            .create()
    }

    override fun onStart() {
        super.onStart()
        // Set here so that the dialog stays open while the code is checked.
        (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)
            ?.setOnClickListener(CheckEventAccessDialogClickListener(this))
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    override fun startProgress() {
        progress?.visibility = View.VISIBLE
    }

    override fun stopProgress() {
        progress?.visibility = View.GONE
    }

    override fun onSuccess(intent: Intent) {
        startActivity(intent)
        // dismissAllowingStateLoss avoids the exception dismiss would throw if the state was
        // already saved, for example once the started activity has covered this one.
        dismissAllowingStateLoss()
    }

    override fun onError(errorResult: ErrorHttpResult) {
        // The dialog stays open for another try; the error's details are not shown.
        eventCodeView?.error = getString(R.string.access_code_invalid)
    }

    override fun getMetricContext() = trackedContext
}
