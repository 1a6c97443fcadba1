/*
 * Declares one row of attendees_list_item: four views handed in ready-made and two bindable
 * variables. The variables are the row's own item view model and a picker view model used as click
 * handler. It extends ViewDataBinding directly rather than SimpleBindingImpl, and its inflate()
 * goes through ViewDataBinding.inflateInternal.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.StyledTextView;

/** Views and variables of attendees_list_item; AttendeesListItemBindingImpl binds them. */
public abstract class AttendeesListItemBinding extends ViewDataBinding {
    @NonNull
    public final TextView ccMyContactContactName;

    @NonNull
    public final StyledTextView ccMyContactOrganization;

    @NonNull
    public final TextView ccMyContactTitle;

    @NonNull
    public final PersonAvatarPendingImageLayout listItemAsyncImageLayout;

    /**
     * Typed as the attendee picker's view model, not the row's own one. The getter returns null
     * until setClickHandler stores a value.
     */
    @Bindable
    protected AttendeePickerViewModel mClickHandler;

    @Bindable
    protected AttendeeListItemViewModel mViewModel;

    /**
     * The binding component is typed Object here and passed straight to ViewDataBinding. The views
     * must already be found, since the constructor only stores them.
     */
    protected AttendeesListItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView ccMyContactContactName, StyledTextView ccMyContactOrganization, TextView ccMyContactTitle,
            PersonAvatarPendingImageLayout listItemAsyncImageLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.ccMyContactContactName = ccMyContactContactName;
        this.ccMyContactOrganization = ccMyContactOrganization;
        this.ccMyContactTitle = ccMyContactTitle;
        this.listItemAsyncImageLayout = listItemAsyncImageLayout;
    }

    /**
     * Both setters are abstract, so the subclass decides what a change triggers. The getters
     * return the last stored value, or null.
     */
    public abstract void setClickHandler(@Nullable AttendeePickerViewModel clickHandler);

    @Nullable
    public AttendeePickerViewModel getClickHandler() {
        return mClickHandler;
    }

    public abstract void setViewModel(@Nullable AttendeeListItemViewModel viewModel);

    @Nullable
    public AttendeeListItemViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Inflates attendees_list_item with the default binding component. The row is attached to root
     * only when attachToRoot is true.
     */
    @NonNull
    public static AttendeesListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return ViewDataBinding.<AttendeesListItemBinding>inflateInternal(inflater, R.layout.attendees_list_item, root,
                attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
