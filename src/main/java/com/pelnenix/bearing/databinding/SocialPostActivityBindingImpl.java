/*
 * No variables and zero observed fields; views stay as inflated.
 */
package com.pelnenix.bearing.databinding;

public class SocialPostActivityBindingImpl extends SimpleBindingImpl {
    public SocialPostActivityBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
