/*
 * Binding with no variables; setVariable returns false for any id given.
 */
package com.pelnenix.bearing.databinding;

public class ListItemMyContactPendingContactBindingImpl extends SimpleBindingImpl {
    public ListItemMyContactPendingContactBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
