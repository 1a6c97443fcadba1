/*
 * No observed fields or variables; the views keep their inflated state.
 */
package com.pelnenix.bearing.databinding;

public class ViewPersonCarouselVerticalBindingImpl extends SimpleBindingImpl {
    public ViewPersonCarouselVerticalBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
