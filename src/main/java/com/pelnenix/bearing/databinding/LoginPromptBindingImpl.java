/*
 * No bound variables, so a rebind never touches the views.
 */
package com.pelnenix.bearing.databinding;

public class LoginPromptBindingImpl extends SimpleBindingImpl {
    public LoginPromptBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
