/*
 * Holds the four views of the attendee picker, found once and handed in by
 * AttendeePickerLayoutBindingImpl. It declares no variables, so callers work the views directly.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.chip.ChipGroup;

/** Views of attendee_picker_layout: the chosen attendees' chips, followed by the search field. */
public abstract class AttendeePickerLayoutBinding extends SimpleBindingImpl {
    @NonNull
    public final ChipGroup attendeesField;

    @NonNull
    public final EditText searchField;

    @NonNull
    public final ImageView searchIcon;

    @NonNull
    public final TextView searchText;

    /**
     * The views arrive already looked up; the constructor only stores them.
     */
    protected AttendeePickerLayoutBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            ChipGroup attendeesField, EditText searchField, ImageView searchIcon, TextView searchText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.attendeesField = attendeesField;
        this.searchField = searchField;
        this.searchIcon = searchIcon;
        this.searchText = searchText;
    }
}
