package com.pelnenix.bearing.client.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.LightWeightEvent

/** The secure login prompt of a login-required event: its icon and name, and a button to the login page. */
class SecureLoginPromptDialog : DialogFragment() {
    private lateinit var viewModel: SecureLoginPromptViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // EVENT has to be present, or !! throws. newInstance always sets it.
        val factory = SecureLoginViewModelFactory(args.getParcelable(EVENT)!!, args.getString(SHORT_CODE))
        // The model is scoped to the dialog, so loginTriggered survives a configuration change.
        viewModel = ViewModelProvider(this, factory).get(SecureLoginPromptViewModel::class.java)
        val binding = DataBindingUtil.inflate<ViewDataBinding>(inflater, R.layout.secure_login_prompt, container, false)
        binding.setVariable(BR.secureViewModel, viewModel)
        binding.executePendingBindings()
        return binding.root
    }

    /** Back from the login page that its button opened, the prompt has done its part. */
    override fun onResume() {
        super.onResume()
        // If the model was kept with loginTriggered true, the first resume after a recreation also
        // dismisses the dialog.
        if (viewModel.loginTriggered) dismiss()
    }

    companion object {
        private const val EVENT = "lightWeightEvent"
        private const val SHORT_CODE = "shortCode"

        @JvmStatic
        fun newInstance(event: LightWeightEvent, shortCode: String?) =
            SecureLoginPromptDialog().apply { arguments = bundleOf(EVENT to event, SHORT_CODE to shortCode) }
    }
}
