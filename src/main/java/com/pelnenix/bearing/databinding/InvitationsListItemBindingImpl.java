/*
 * No variables: rebinding leaves these views exactly as inflated.
 */
package com.pelnenix.bearing.databinding;

public class InvitationsListItemBindingImpl extends SimpleBindingImpl {
    public InvitationsListItemBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
