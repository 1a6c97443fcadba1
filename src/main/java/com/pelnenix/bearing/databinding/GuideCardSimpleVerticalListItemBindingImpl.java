/*
 * Declares no variables, so setVariable rejects every id and bindViews does nothing.
 */
package com.pelnenix.bearing.databinding;

public class GuideCardSimpleVerticalListItemBindingImpl extends SimpleBindingImpl {
    public GuideCardSimpleVerticalListItemBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
