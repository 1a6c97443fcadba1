/*
 * Shows a two-button alert. Builder puts its texts, handler and request into the fragment's
 * arguments, and onCreateDialog reads them back. The positive button passes the request to the
 * handler's chain. The negative button and cancelling both tell the request it was cancelled.
 */
package com.pelnenix.bearing.client.view

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.client.util.request.Request
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler

/** A two-button alert: positive runs the main request through the handler, negative cancels it. */
class DefaultAlertDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The request and handler are kept in arguments as Parcelables, so they outlive recreation
        // of the fragment. Text ids left unset are read as 0.
        val request = args.getParcelable<Request>(MAIN_REQUEST)
        val handler = args.getParcelable<RequestHandler>(HANDLER)
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getInt(TITLE))
            .setMessage(args.getInt(MESSAGE))
            .setPositiveButton(args.getInt(POSITIVE)) { _, _ -> request?.let { handler?.executeRequest(it) } }
            .setNegativeButton(args.getInt(NEGATIVE)) { _, _ -> request?.onRequestCancelled() }
            .create()
    }

    /**
     * A back press or a touch outside cancels without any button, so the request is told here too.
     * A button tap dismisses rather than cancels, so the request is not told twice.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        requireArguments().getParcelable<Request>(MAIN_REQUEST)?.onRequestCancelled()
    }

    class Builder {
        private val args = Bundle()

        fun setTitle(resId: Int) = args.putInt(TITLE, resId)
        fun setMessage(resId: Int) = args.putInt(MESSAGE, resId)
        fun setPositiveButtonText(resId: Int) = args.putInt(POSITIVE, resId)
        fun setNegativeButtonText(resId: Int) = args.putInt(NEGATIVE, resId)
        /**
         * With a null handler, the positive button does nothing.
         */
        fun setPositiveRequestHandler(handler: RequestHandler?) = args.putParcelable(HANDLER, handler)
        fun setMainRequest(request: Request) = args.putParcelable(MAIN_REQUEST, request)

        fun build() = DefaultAlertDialogFragment().apply { arguments = args }
    }

    companion object {
        const val TAG = "DefaultAlertDialogFragment"
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"
        private const val HANDLER = "handler"
        private const val MAIN_REQUEST = "mainRequest"
    }
}
