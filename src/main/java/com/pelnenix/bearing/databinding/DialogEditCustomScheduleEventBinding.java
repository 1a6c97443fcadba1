/*
 * Declares the binding for the edit-custom-schedule-event dialog. It holds a final reference to
 * each view in that layout, plus the view model that a concrete subclass binds into them. Callers
 * create it through inflate, which inflates R.layout.dialog_edit_custom_schedule_event and returns
 * the concrete binding. The subclass's constructor casts the mapped views and passes them in, in
 * the parameter order below, as AttendeesListItemBindingImpl does for its own layout. Setting the
 * view model is left abstract for that subclass to implement.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.StyledTextView;
import com.pelnenix.view.StyledView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class DialogEditCustomScheduleEventBinding extends ViewDataBinding {
  @NonNull
  public final ImageView appointmentTimezoneIcon;

  /**
   * A ConstraintLayout Group sets the visibility of all the views it references together. Toggling
   * this field hides or shows that whole set without touching each view.
   */
  @NonNull
  public final Group attendeeSectionGroup;

  @NonNull
  public final TextInputLayout descriptionInputLayout;

  @NonNull
  public final ScrollView dialogMyScheduleCustomEventBody;

  @NonNull
  public final StyledMaterialButton dialogMyScheduleCustomEventButtonSubmit;

  @NonNull
  public final TextInputEditText dialogMyScheduleEventDescription;

  @NonNull
  public final TextInputEditText dialogMyScheduleEventLocation;

  @NonNull
  public final TextInputEditText dialogMyScheduleEventName;

  @NonNull
  public final StyledView endDateBorder;

  @NonNull
  public final TextView endLabel;

  @NonNull
  public final StyledView endTimeBorder;

  @NonNull
  public final StyledLinearLayout layoutDialogEditCustomScheduleItem;

  @NonNull
  public final ConstraintLayout linearLayout;

  @NonNull
  public final TextInputLayout locationInputLayout;

  @NonNull
  public final StyledImageView myScheduleEndDateArrow;

  @NonNull
  public final StyledImageView myScheduleEndTimeArrow;

  @NonNull
  public final StyledImageView myScheduleEventAddInvitees;

  @NonNull
  public final StyledTextView myScheduleEventAddInviteesTitle;

  @NonNull
  public final StyledImageView myScheduleEventAlertIcon;

  @NonNull
  public final StyledImageView myScheduleEventAttendeesIcon;

  @NonNull
  public final StyledTextView myScheduleEventEndDate;

  @NonNull
  public final StyledTextView myScheduleEventEndTime;

  @NonNull
  public final StyledTextView myScheduleEventInvitees;

  @NonNull
  public final StyledTextView myScheduleEventReminderHeader;

  /**
   * The only Spinner here; its chosen entry is read through the Spinner's own selection methods
   * rather than through a text field.
   */
  @NonNull
  public final Spinner myScheduleEventReminderTime;

  @NonNull
  public final StyledTextView myScheduleEventStartDate;

  @NonNull
  public final StyledTextView myScheduleEventStartTime;

  @NonNull
  public final StyledImageView myScheduleStartDateArrow;

  @NonNull
  public final StyledImageView myScheduleStartTimeArrow;

  @NonNull
  public final StyledView reminderBorder;

  @NonNull
  public final StyledView startDateBorder;

  @NonNull
  public final TextView startLabel;

  @NonNull
  public final StyledView startTimeBorder;

  @NonNull
  public final TextView timezoneDescription;

  /**
   * Like attendeeSectionGroup, this groups several views so that one visibility change covers all
   * of them.
   */
  @NonNull
  public final Group timezoneHeaderGroup;

  @NonNull
  public final TextInputLayout titleInputLayout;

  @Bindable
  protected EditCustomScheduleItemViewModel mViewModel;

  /**
   * Each view argument is stored unchanged in the field of the same name. The subclass must pass
   * them in exactly this order, because several share a type and a swap would still compile.
   * _localFieldCount goes to ViewDataBinding as the number of observable fields the subclass
   * tracks.
   */
  protected DialogEditCustomScheduleEventBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView appointmentTimezoneIcon, Group attendeeSectionGroup,
      TextInputLayout descriptionInputLayout, ScrollView dialogMyScheduleCustomEventBody,
      StyledMaterialButton dialogMyScheduleCustomEventButtonSubmit,
      TextInputEditText dialogMyScheduleEventDescription,
      TextInputEditText dialogMyScheduleEventLocation,
      TextInputEditText dialogMyScheduleEventName, StyledView endDateBorder, TextView endLabel,
      StyledView endTimeBorder, StyledLinearLayout layoutDialogEditCustomScheduleItem,
      ConstraintLayout linearLayout, TextInputLayout locationInputLayout,
      StyledImageView myScheduleEndDateArrow, StyledImageView myScheduleEndTimeArrow,
      StyledImageView myScheduleEventAddInvitees, StyledTextView myScheduleEventAddInviteesTitle,
      StyledImageView myScheduleEventAlertIcon, StyledImageView myScheduleEventAttendeesIcon,
      StyledTextView myScheduleEventEndDate, StyledTextView myScheduleEventEndTime,
      StyledTextView myScheduleEventInvitees, StyledTextView myScheduleEventReminderHeader,
      Spinner myScheduleEventReminderTime, StyledTextView myScheduleEventStartDate,
      StyledTextView myScheduleEventStartTime, StyledImageView myScheduleStartDateArrow,
      StyledImageView myScheduleStartTimeArrow, StyledView reminderBorder,
      StyledView startDateBorder, TextView startLabel, StyledView startTimeBorder,
      TextView timezoneDescription, Group timezoneHeaderGroup,
      TextInputLayout titleInputLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appointmentTimezoneIcon = appointmentTimezoneIcon;
    this.attendeeSectionGroup = attendeeSectionGroup;
    this.descriptionInputLayout = descriptionInputLayout;
    this.dialogMyScheduleCustomEventBody = dialogMyScheduleCustomEventBody;
    this.dialogMyScheduleCustomEventButtonSubmit = dialogMyScheduleCustomEventButtonSubmit;
    this.dialogMyScheduleEventDescription = dialogMyScheduleEventDescription;
    this.dialogMyScheduleEventLocation = dialogMyScheduleEventLocation;
    this.dialogMyScheduleEventName = dialogMyScheduleEventName;
    this.endDateBorder = endDateBorder;
    this.endLabel = endLabel;
    this.endTimeBorder = endTimeBorder;
    this.layoutDialogEditCustomScheduleItem = layoutDialogEditCustomScheduleItem;
    this.linearLayout = linearLayout;
    this.locationInputLayout = locationInputLayout;
    this.myScheduleEndDateArrow = myScheduleEndDateArrow;
    this.myScheduleEndTimeArrow = myScheduleEndTimeArrow;
    this.myScheduleEventAddInvitees = myScheduleEventAddInvitees;
    this.myScheduleEventAddInviteesTitle = myScheduleEventAddInviteesTitle;
    this.myScheduleEventAlertIcon = myScheduleEventAlertIcon;
    this.myScheduleEventAttendeesIcon = myScheduleEventAttendeesIcon;
    this.myScheduleEventEndDate = myScheduleEventEndDate;
    this.myScheduleEventEndTime = myScheduleEventEndTime;
    this.myScheduleEventInvitees = myScheduleEventInvitees;
    this.myScheduleEventReminderHeader = myScheduleEventReminderHeader;
    this.myScheduleEventReminderTime = myScheduleEventReminderTime;
    this.myScheduleEventStartDate = myScheduleEventStartDate;
    this.myScheduleEventStartTime = myScheduleEventStartTime;
    this.myScheduleStartDateArrow = myScheduleStartDateArrow;
    this.myScheduleStartTimeArrow = myScheduleStartTimeArrow;
    this.reminderBorder = reminderBorder;
    this.startDateBorder = startDateBorder;
    this.startLabel = startLabel;
    this.startTimeBorder = startTimeBorder;
    this.timezoneDescription = timezoneDescription;
    this.timezoneHeaderGroup = timezoneHeaderGroup;
    this.titleInputLayout = titleInputLayout;
  }

  /**
   * The concrete subclass decides how the model reaches the views. In the list-item binding shown,
   * the matching setter stores the value, sets a dirty bit and requests a rebind.
   */
  public abstract void setViewModel(@Nullable EditCustomScheduleItemViewModel viewModel);

  @NonNull
  public static DialogEditCustomScheduleEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the default DataBindingComponent from
    // DataBindingUtil. Any component installed there is picked up without callers passing one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogEditCustomScheduleEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the inflated view is added to root. When it is false, root only
    // supplies layout parameters and may be null.
    return ViewDataBinding.<DialogEditCustomScheduleEventBinding>inflateInternal(inflater, R.layout.dialog_edit_custom_schedule_event, root, attachToRoot, component);
  }
}
