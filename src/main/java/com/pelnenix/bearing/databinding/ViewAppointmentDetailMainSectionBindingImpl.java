/*
 * No variables: every setVariable call fails and each rebind changes nothing.
 */
package com.pelnenix.bearing.databinding;

public class ViewAppointmentDetailMainSectionBindingImpl extends SimpleBindingImpl {
    public ViewAppointmentDetailMainSectionBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
