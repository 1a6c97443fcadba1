/*
 * Declares zero observed fields and no variables, so nothing is bound.
 */
package com.pelnenix.bearing.databinding;

public class SocialPostPhotoFragmentBindingImpl extends SimpleBindingImpl {
    public SocialPostPhotoFragmentBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
