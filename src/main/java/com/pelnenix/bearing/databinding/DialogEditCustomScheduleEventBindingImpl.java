/*
 * The constructor maps 36 views, wires the date, time, invitee and save taps to the view model,
 * and marks everything dirty. executeBindings then copies the title, location, description, dates,
 * times, invitees and time zone text into the views, and shows or hides the time zone and attendee
 * groups. A new view model or any property change it reports sets the single mDirty flag and
 * reruns every binding.
 */
package com.pelnenix.bearing.databinding;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelnenix.bearing.BR;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.StyledTextView;
import com.pelnenix.view.StyledView;

/** Fills the dialog from the view model (observed field 0) and sends it the taps; typing and the reminder spinner are the dialog's. */
public class DialogEditCustomScheduleEventBindingImpl extends DialogEditCustomScheduleEventBinding {
    /**
     * One flag covers the whole layout, and it is read and written only under the instance lock.
     */
    private boolean mDirty;

    public DialogEditCustomScheduleEventBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Slot 0 is the root layout and slots 1 to 35 feed the superclass parameters in order, so
        // each cast depends on its slot's index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 36, null, null));
    }

    private DialogEditCustomScheduleEventBindingImpl(DataBindingComponent bindingComponent, View root, Object[] b) {
        super(bindingComponent, root, 1, (ImageView) b[1], (Group) b[2], (TextInputLayout) b[3], (ScrollView) b[4],
                (StyledMaterialButton) b[5], (TextInputEditText) b[6], (TextInputEditText) b[7],
                (TextInputEditText) b[8], (StyledView) b[9], (TextView) b[10], (StyledView) b[11],
                (StyledLinearLayout) b[0], (ConstraintLayout) b[12], (TextInputLayout) b[13],
                (StyledImageView) b[14], (StyledImageView) b[15], (StyledImageView) b[16], (StyledTextView) b[17],
                (StyledImageView) b[18], (StyledImageView) b[19], (StyledTextView) b[20], (StyledTextView) b[21],
                (StyledTextView) b[22], (StyledTextView) b[23], (Spinner) b[24], (StyledTextView) b[25],
                (StyledTextView) b[26], (StyledImageView) b[27], (StyledImageView) b[28], (StyledView) b[29],
                (StyledView) b[30], (TextView) b[31], (StyledView) b[32], (TextView) b[33], (Group) b[34],
                (TextInputLayout) b[35]);
        // Clears the root's tag before setRootTag ties the root to this binding.
        root.setTag(null);
        onClick(myScheduleEventStartDate, () -> mViewModel.showStartDatePicker(root.getContext()));
        onClick(myScheduleEventStartTime, () -> mViewModel.showStartTimePicker(root.getContext()));
        onClick(myScheduleEventEndDate, () -> mViewModel.showEndDatePicker(root.getContext()));
        onClick(myScheduleEventEndTime, () -> mViewModel.showEndTimePicker(root.getContext()));
        onClick(myScheduleEventAddInvitees, () -> mViewModel.onAddInvitees(root.getContext()));
        // The invitee list itself opens the same add-invitees flow as the add button.
        onClick(myScheduleEventInvitees, () -> mViewModel.onAddInvitees(root.getContext()));
        onClick(dialogMyScheduleCustomEventButtonSubmit, () -> mViewModel.onSave(root.getContext()));
        setRootTag(root);
        invalidateAll();
    }

    /** Runs action on a tap while a view model is set. */
    private void onClick(View view, Runnable action) {
        view.setOnClickListener(v -> {
            // Listeners are set once in the constructor and read the current view model at tap
            // time. Before setViewModel, taps do nothing.
            if (mViewModel != null) action.run();
        });
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirty = true;
        }
        // The flag is set before the rebind is requested, so hasPendingBindings reports true while
        // the rebind waits.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirty;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (BR.viewModel != variableId) return false;
        setViewModel((EditCustomScheduleItemViewModel) variable);
        return true;
    }

    @Override
    public void setViewModel(@Nullable EditCustomScheduleItemViewModel viewModel) {
        // Moves observation from the old view model to the new one, so only the current one's
        // changes reach onFieldChange.
        updateRegistration(0, viewModel);
        mViewModel = viewModel;
        notifyPropertyChanged(BR.viewModel);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            mDirty = true;
        }
        // Any field id counts: every property change of the view model returns true, which asks
        // for a rebind.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared before reading, so a change arriving during the bind sets the flag again and
            // is bound next time.
            mDirty = false;
        }
        // Read once into a local so the whole pass uses one view model. With none set, the views
        // keep what they showed.
        EditCustomScheduleItemViewModel vm = mViewModel;
        if (vm == null) return;
        TextViewBindingAdapter.setText(dialogMyScheduleEventName, vm.getTitle());
        TextViewBindingAdapter.setText(dialogMyScheduleEventLocation, vm.getLocation());
        TextViewBindingAdapter.setText(dialogMyScheduleEventDescription, vm.getDescription());
        TextViewBindingAdapter.setText(myScheduleEventStartDate, vm.getStartDate());
        TextViewBindingAdapter.setText(myScheduleEventStartTime, vm.getStartTime());
        TextViewBindingAdapter.setText(myScheduleEventEndDate, vm.getEndDate());
        TextViewBindingAdapter.setText(myScheduleEventEndTime, vm.getEndTime());
        TextViewBindingAdapter.setText(myScheduleEventInvitees, vm.getInvitees());
        String timeZone = vm.getTimeZoneHeaderText();
        TextViewBindingAdapter.setText(timezoneDescription, timeZone);
        // A null or empty time zone text hides the whole header group; for example, "" gives GONE.
        timezoneHeaderGroup.setVisibility(TextUtils.isEmpty(timeZone) ? View.GONE : View.VISIBLE);
        attendeeSectionGroup.setVisibility(vm.showAttendeesSection() ? View.VISIBLE : View.GONE);
    }
}
