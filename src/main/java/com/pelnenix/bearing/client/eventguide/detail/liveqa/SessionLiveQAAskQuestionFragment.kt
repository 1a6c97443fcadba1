/*
 * Builds the question form in code. On submit it checks the input, disables the button, shows a
 * progress dialog that cannot be cancelled and runs submitQuestion in a coroutine.
 * enableSubmitButton is public so the button can be turned back on from outside the fragment. The
 * coroutine scope lasts from construction until onDestroy.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.pelnenix.bearing.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Question box and submit button. Submitting shows ProgressDialogFragment ("progressDialogTag")
 * and posts through submitQuestion, which closes the screen on success.
 */
class SessionLiveQAAskQuestionFragment : Fragment() {

    /**
     * MainScope runs on the main thread. It is tied to the fragment rather than its view, and it
     * is cancelled in onDestroy.
     */
    private val scope = MainScope()
    /**
     * Set in onCreateView; calling enableSubmitButton before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var question: EditText
    private lateinit var submit: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val pad = resources.getDimensionPixelSize(R.dimen.detail_padding)
        question = EditText(context).apply {
            setHint(R.string.live_q_a_question_hint)
            minLines = 4
            gravity = Gravity.TOP or Gravity.START
        }
        submit = Button(context).apply {
            setText(R.string.live_q_a_question_submit)
            setOnClickListener { onSubmit() }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(question)
            addView(submit)
        }
    }

    private fun onSubmit() {
        val text = question.text.toString().trim()
        val url = arguments?.getString("url").orEmpty()
        // Empty text or no url returns without a message and leaves the button enabled; the text
        // is trimmed first, so "  " counts as empty.
        if (text.isEmpty() || url.isEmpty()) return
        // Disabled first, so a second tap cannot start another submission while one is running.
        submit.isEnabled = false
        ProgressDialogFragment().show(requireActivity().supportFragmentManager, "progressDialogTag")
        scope.launch { submitQuestion(this@SessionLiveQAAskQuestionFragment, url, text) }
    }

    fun enableSubmitButton() {
        submit.isEnabled = true
    }

    override fun onDestroy() {
        // Cancels a submission that is still running when the fragment is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    /** Spinner shown while the question is being sent; it cannot be cancelled. */
    class ProgressDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Back presses and taps outside cannot close the dialog, so it stays until code
            // dismisses it.
            isCancelable = false
            return AlertDialog.Builder(requireContext())
                .setMessage(R.string.live_q_a_question_sending)
                .setView(ProgressBar(requireContext()))
                .create()
        }
    }
}
