/*
 * Binding with no variables; only the root tag setup happens here.
 */
package com.pelnenix.bearing.databinding;

public class ViewLaunchButtonBindingImpl extends SimpleBindingImpl {
    public ViewLaunchButtonBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
