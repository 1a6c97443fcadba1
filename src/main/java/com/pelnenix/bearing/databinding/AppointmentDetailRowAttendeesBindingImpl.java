/*
 * Adds nothing to SimpleBindingImpl: no variables, no views, zero observed fields.
 */
package com.pelnenix.bearing.databinding;

public class AppointmentDetailRowAttendeesBindingImpl extends SimpleBindingImpl {
    public AppointmentDetailRowAttendeesBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
