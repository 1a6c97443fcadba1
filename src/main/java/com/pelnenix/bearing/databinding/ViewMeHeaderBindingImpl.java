/*
 * No variables, so rebinding leaves the views untouched.
 */
package com.pelnenix.bearing.databinding;

public class ViewMeHeaderBindingImpl extends SimpleBindingImpl {
    public ViewMeHeaderBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
