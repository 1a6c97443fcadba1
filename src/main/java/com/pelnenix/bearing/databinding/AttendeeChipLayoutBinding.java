/*
 * Declares the attendee chip's three bindable variables with getters, plus an inflate() for
 * attendee_chip_layout. The setters are left to AttendeeChipLayoutBindingImpl, which decides which
 * of them trigger a rebind.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.model.Attendee;

/** Variables of attendee_chip_layout, one chosen attendee in the attendee picker. */
public abstract class AttendeeChipLayoutBinding extends SimpleBindingImpl {
    @Bindable
    protected Attendee mAttendee;

    /**
     * Boxed, so it may be null. The implementation treats null like false and hides the close
     * icon.
     */
    @Bindable
    protected Boolean mIsRemovable;

    /**
     * Receives the chip's remove action; nothing from it is displayed.
     */
    @Bindable
    protected AttendeePickerViewModel mViewModel;

    protected AttendeeChipLayoutBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setAttendee(@Nullable Attendee attendee);

    @Nullable
    public Attendee getAttendee() {
        return mAttendee;
    }

    public abstract void setIsRemovable(@Nullable Boolean isRemovable);

    @Nullable
    public Boolean getIsRemovable() {
        return mIsRemovable;
    }

    public abstract void setViewModel(@Nullable AttendeePickerViewModel viewModel);

    @Nullable
    public AttendeePickerViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Inflates through SimpleBindingImpl.inflateInternal with the default binding component. With
     * attachToRoot set, the chip is added to root.
     */
    @NonNull
    public static AttendeeChipLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return SimpleBindingImpl.<AttendeeChipLayoutBinding>inflateInternal(inflater, R.layout.attendee_chip_layout, root,
                attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
