/*
 * Binding without variables; its views keep whatever the inflated layout gave them.
 */
package com.pelnenix.bearing.databinding;

public class GuideCardSimpleTextContentBindingImpl extends SimpleBindingImpl {
    public GuideCardSimpleTextContentBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
