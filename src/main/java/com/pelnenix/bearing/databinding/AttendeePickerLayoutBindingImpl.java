/*
 * Looks up the picker's views with mapBindings and passes them to AttendeePickerLayoutBinding,
 * observing no fields.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.google.android.material.chip.ChipGroup;

/** attendee_picker_layout binds no variables; the fragment drives its views. */
public class AttendeePickerLayoutBindingImpl extends AttendeePickerLayoutBinding {
    public AttendeePickerLayoutBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The lookup runs inside this() because Java allows nothing before the super call. Slot 0
        // is not passed on; slots 1 to 4 are the chip group, search field, icon and text.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, null));
    }

    private AttendeePickerLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ChipGroup) bindings[1], (EditText) bindings[2], (ImageView) bindings[3],
                (TextView) bindings[4]);
    }
}
