/*
 * Dialog for creating or editing a custom schedule item through a data-bound view model. show()
 * packs the event, the reminder labels, the item oid and a suggested start into the arguments.
 * Local broadcasts received between onCreate and onDestroy open the attendee picker, warn about a
 * block or close the dialog, and the picker's result is written back to the view model. A property
 * callback, added in onCreateView and removed in onDestroyView, rebuilds the reminder spinner and
 * restores its selection.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.databinding.Observable
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBinding

/**
 * Hosts [EditCustomScheduleItemViewModel] through its binding: creates or edits a custom schedule
 * item, runs the attendee picker it asks for and closes once the item is saved.
 */
class EditCustomScheduleItemDialogFragment : DialogFragment() {
    private lateinit var viewModel: EditCustomScheduleItemViewModel
    private var callback: Observable.OnPropertyChangedCallback? = null

    /**
     * Registered as a field so it exists before the fragment is created, as the Activity Result
     * API requires; only RESULT_OK replaces the attendees, and a result without data sets them to
     * null.
     */
    private val pickAttendees = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            @Suppress("DEPRECATION")
            viewModel.selectedAttendees = result.data?.getParcelableArrayListExtra<Attendee>(SELECTED_ATTENDEES_RESULT)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_CHOOSE_ATTENDEES ->
                    pickAttendees.launch(Intent(context, AttendeePickerActivity::class.java).putExtras(intent))
                ACTION_USER_BLOCKED -> AlertDialog.Builder(requireContext())
                    .setMessage(R.string.schedule_screen_removed_from_event)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                // dismissAllowingStateLoss avoids the exception dismiss() throws when the
                // broadcast arrives after the state was saved.
                ACTION_UPDATED -> dismissAllowingStateLoss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the view model outlives view recreation; with the default
        // factory, the arguments set in show() seed its SavedStateHandle.
        viewModel = ViewModelProvider(this)[EditCustomScheduleItemViewModel::class.java]
        // Registered for the fragment's whole life rather than the view's, so broadcasts are
        // handled as long as the fragment exists, even without a view.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, IntentFilter().apply {
            addAction(ACTION_CHOOSE_ATTENDEES)
            addAction(ACTION_USER_BLOCKED)
            addAction(ACTION_UPDATED)
        })
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogEditCustomScheduleEventBinding.inflate(inflater, container, false)
        binding.setViewModel(viewModel)
        val spinner = binding.myScheduleEventReminderTime
        // The adapter gets a copy of the reminder list, so its own clear and add calls never
        // change the view model's list.
        spinner.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_spinner_dropdown_item, ArrayList(viewModel.usableReminders))
        // Spinner picks go straight to the view model.
        spinner.onItemSelectedListener = viewModel
        // Keeps the reminder spinner in step with the options (BR 50 or all) and the selection.
        val cb = object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                if (propertyId == 0 || propertyId == 50) {
                    EditCustomScheduleItemViewModel.updateReminders(spinner, null, viewModel.usableReminders)
                }
                spinner.setSelection(viewModel.reminderSelection.get())
            }
        }
        // Kept so onDestroyView can detach it; the view model outlives the view, and a callback
        // left attached would keep updating a spinner that no longer exists.
        callback = cb
        viewModel.addOnPropertyChangedCallback(cb)
        // reminderSelection notifies its own callbacks, so the same callback is added to it as
        // well.
        viewModel.reminderSelection.addOnPropertyChangedCallback(cb)
        // Each edit is pushed to the view model as it happens; a null Editable stores null.
        binding.dialogMyScheduleEventName.doAfterTextChanged { viewModel.title = it?.toString() }
        binding.dialogMyScheduleEventLocation.doAfterTextChanged { viewModel.location = it?.toString() }
        binding.dialogMyScheduleEventDescription.doAfterTextChanged { viewModel.description = it?.toString() }
        return binding.root
    }

    /**
     * Detaches the callback from both sources it was added to in onCreateView.
     */
    override fun onDestroyView() {
        callback?.let {
            viewModel.removeOnPropertyChangedCallback(it)
            viewModel.reminderSelection.removeOnPropertyChangedCallback(it)
        }
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "EditCustomScheduleItem"
        /**
         * These action strings must match the ones the senders broadcast, or the receiver never
         * fires.
         */
        const val ACTION_CHOOSE_ATTENDEES = "com.pelnenix.create_or_edit_appointment.chooseAttendees"
        const val ACTION_USER_BLOCKED = "com.pelnenix.create_or_edit_appointment.userBlocked"
        const val ACTION_UPDATED = "com.pelnenix.schedule.updated"
        /** Extra of the attendee picker's result intent. */
        const val SELECTED_ATTENDEES_RESULT = "selectedAttendees"

        /** Opens the dialog for a new item (null oid) or for the stored item [scheduleItemOid]. */
        @JvmStatic
        fun show(manager: FragmentManager, event: Event, scheduleItemOid: String?, suggestedStartTime: Long = 0) {
            // The application context is enough here, because it only reads the reminder interval
            // labels.
            val context = ApplicationDelegate.getContext()
            EditCustomScheduleItemDialogFragment().apply {
                // The item oid goes under the literal key "oid"; a null oid opens the dialog for a
                // new item.
                arguments = bundleOf(
                    EditCustomScheduleItemViewModel.EVENT to event,
                    EditCustomScheduleItemViewModel.REMINDER_INTERVALS to
                        arrayListOf(*context.resources.getStringArray(R.array.schedule_screen_reminder_intervals)),
                    "oid" to scheduleItemOid,
                    EditCustomScheduleItemViewModel.SUGGESTED_STARTTIME to suggestedStartTime
                )
            }.show(manager, TAG)
        }
    }
}
