/*
 * Fills a single Chip, the layout's root, from the current attendee and removable flag. A tap on
 * its close icon becomes removeAttendee on the view model. The attendee and flag setters mark the
 * binding invalid; the view model setter does not, because bindViews never reads it.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.google.android.material.chip.Chip;
import com.pelnenix.bearing.BR;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.model.Attendee;

/** The chip shows the attendee's name; a removable chip's close icon removes the attendee from the picker. */
public class AttendeeChipLayoutBindingImpl extends AttendeeChipLayoutBinding {
    private final Chip chip;

    public AttendeeChipLayoutBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        chip = (Chip) root;
        // Set once, and it reads the fields at tap time, so later setters take effect. It does
        // nothing until both the view model and the attendee are set.
        chip.setOnCloseIconClickListener(v -> {
            if (mViewModel != null && mAttendee != null) mViewModel.removeAttendee(v, mAttendee);
        });
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (BR.attendee == variableId) {
            setAttendee((Attendee) variable);
        } else if (BR.isRemovable == variableId) {
            setIsRemovable((Boolean) variable);
        } else if (BR.viewModel == variableId) {
            setViewModel((AttendeePickerViewModel) variable);
        } else {
            // Any other id is refused, so the caller knows this layout has no such variable.
            return false;
        }
        return true;
    }

    @Override
    public void setAttendee(Attendee attendee) {
        mAttendee = attendee;
        invalidateAll();
    }

    @Override
    public void setIsRemovable(Boolean isRemovable) {
        mIsRemovable = isRemovable;
        invalidateAll();
    }

    @Override
    public void setViewModel(AttendeePickerViewModel viewModel) {
        mViewModel = viewModel;
    }

    @Override
    protected void bindViews() {
        // A null attendee clears the chip's text.
        chip.setText(mAttendee != null ? mAttendee.getName() : null);
        chip.setCloseIconVisible(Boolean.TRUE.equals(mIsRemovable));
    }
}
