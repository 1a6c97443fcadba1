/*
 * Binds one attendee row to the views of a list item and turns a tap on the row into a request to
 * add that attendee. The two setters each store a variable, mark a bit in mDirtyFlags and request
 * a rebind. executeBindings later takes a snapshot of the bits and clears them, then copies the
 * view model's name, organization, job title, avatar and visibilities into the views. The click
 * handler is not read during binding: _internalCallbackOnClick reads both variables at the moment
 * of the click. So replacing only the handler needs no rebind.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AttendeesListItemBindingImpl extends AttendeesListItemBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback9;

    public AttendeesListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 5 is the number of views to collect, one for each index 0 to 4 of the bindings array
        // that the private constructor casts.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private AttendeesListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means there are no observable fields to watch, which is why
        // onFieldChange always returns false.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (com.pelnenix.view.StyledTextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (com.pelnenix.view.PersonAvatarPendingImageLayout) bindings[1]
            );
        // Each view's tag is cleared once the view is held in a field.
        this.ccMyContactContactName.setTag(null);
        this.ccMyContactOrganization.setTag(null);
        this.ccMyContactTitle.setTag(null);
        this.listItemAsyncImageLayout.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback9 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Sets only bit 0x4, so the first executeBindings both fills the texts (0x4 is inside the
        // 0x6 mask) and attaches the row click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Setters, hasPendingBindings and executeBindings all touch mDirtyFlags under this lock. A
        // bit set while executeBindings runs therefore lands either before its snapshot or stays
        // set for the next pass.
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for any id this layout does not use, so the caller can tell the value was
        // ignored.
        boolean variableSet = true;
        // BR.clickHandler and BR.viewModel must match the ids passed to notifyPropertyChanged in the setters below;
        // any other id returns false so the caller knows the variable is not used by this layout.
        if (com.pelnenix.bearing.BR.clickHandler == variableId) {
            setClickHandler((com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel) variable);
        }
        else if (com.pelnenix.bearing.BR.viewModel == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setClickHandler(@Nullable com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel ClickHandler) {
        this.mClickHandler = ClickHandler;
        synchronized(this) {
            // Bit 0x1 lies outside the 0x6 mask in executeBindings. For example, a dirty value of
            // 0x1 gives 0x1 & 0x6 = 0, so a new handler alone updates no views.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.pelnenix.bearing.BR.clickHandler);
        super.requestRebind();
    }
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // For example, a dirty value of 0x2 gives 0x2 & 0x6 = 2, so all texts and visibilities
            // are refreshed. It also gives 0x2 & 0x4 = 0, so the click listener is not attached
            // again.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(com.pelnenix.bearing.BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes the flags and resets them in one locked step, so bits set after this point trigger
        // another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelAttendeeJobTitle = null;
        com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel viewModel = mViewModel;
        // If the view model is null, the three visibilities stay 0, which is View.VISIBLE, and all
        // texts become null.
        int viewModelAttendeeNameViewVisibi = 0;
        int viewModelCompanyViewVisibility = 0;
        com.pelnenix.bearing.client.model.Attendee viewModelAttendee = null;
        java.lang.String viewModelCompanyTitle = null;
        java.lang.String viewModelAttendeeAvatarUrl = null;
        java.lang.String viewModelAttendeeInitials = null;
        java.lang.String viewModelAttendeeName = null;
        int viewModelJobTitleViewVisibilit = 0;

        if ((dirtyFlags & 0x6L) != 0) {



                if (viewModel != null) {
                    // read viewModel.attendee
                    viewModelAttendee = viewModel.attendee;
                    // read viewModel.attendeeName
                    viewModelAttendeeName = viewModel.getAttendeeName();
                }


                // The attendee is checked on its own because a non-null view model may still carry
                // a null attendee. In that case the organization, title, avatar URL and initials
                // stay null.
                if (viewModelAttendee != null) {
                    // read viewModel.attendee.organizationName
                    viewModelCompanyTitle = viewModelAttendee.getOrganizationName();
                    // read viewModel.attendee.jobTitle
                    viewModelAttendeeJobTitle = viewModelAttendee.getJobTitle();
                    // read viewModel.attendee.avatarUrl
                    viewModelAttendeeAvatarUrl = viewModelAttendee.getAvatarUrl();
                    // read viewModel.attendee.initials
                    viewModelAttendeeInitials = viewModelAttendee.getInitials();
                }


                // Each visibility is computed from the text that was just read, so it always
                // matches what setText receives below.
                if (viewModel != null) {
                    // read viewModel.getTextViewVisibility(viewModelAttendeeName)
                    viewModelAttendeeNameViewVisibi = viewModel.getTextViewVisibility(viewModelAttendeeName);
                }
                if (viewModel != null) {
                    // read viewModel.getTextViewVisibility(viewModelCompanyTitle)
                    viewModelCompanyViewVisibility = viewModel.getTextViewVisibility(viewModelCompanyTitle);
                    // read viewModel.getTextViewVisibility(viewModelAttendeeJobTitle)
                    viewModelJobTitleViewVisibilit = viewModel.getTextViewVisibility(viewModelAttendeeJobTitle);
                }
        }
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ccMyContactContactName, viewModelAttendeeName);
            this.ccMyContactContactName.setVisibility(viewModelAttendeeNameViewVisibi);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ccMyContactOrganization, viewModelCompanyTitle);
            this.ccMyContactOrganization.setVisibility(viewModelCompanyViewVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ccMyContactTitle, viewModelAttendeeJobTitle);
            this.ccMyContactTitle.setVisibility(viewModelJobTitleViewVisibilit);
            com.pelnenix.bearing.client.util.BindingAdaptersKt.loadAvatarImage(this.listItemAsyncImageLayout, viewModelAttendeeAvatarUrl, viewModelAttendeeInitials);
        }
        // Only the initial 0x4 bit reaches this line, so the listener is attached once and is not
        // replaced by later setter calls.
        if ((dirtyFlags & 0x4L) != 0) {

            this.mboundView0.setOnClickListener(mCallback9);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // clickHandler
        com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel clickHandler = mClickHandler;
        boolean clickHandlerJavaLangObjectNull = false;
        // viewModel
        com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel viewModel = mViewModel;
        boolean viewModelJavaLangObjectNull = false;
        // clickHandler != null
        clickHandlerJavaLangObjectNull = (clickHandler) != (null);
        // viewModel != null
        viewModelJavaLangObjectNull = (viewModel) != (null);



        // The tap does nothing unless both a click handler and a view model are set. A null
        // attendee inside a set view model is still passed to addAttendee.
        if (clickHandlerJavaLangObjectNull) {
            if (viewModelJavaLangObjectNull) {


                clickHandler.addAttendee(viewModel.attendee);
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): clickHandler
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
