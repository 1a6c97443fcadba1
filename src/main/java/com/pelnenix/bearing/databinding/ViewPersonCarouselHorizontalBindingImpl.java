/*
 * Variable-free binding: setVariable rejects each id and bindViews is empty.
 */
package com.pelnenix.bearing.databinding;

public class ViewPersonCarouselHorizontalBindingImpl extends SimpleBindingImpl {
    public ViewPersonCarouselHorizontalBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
