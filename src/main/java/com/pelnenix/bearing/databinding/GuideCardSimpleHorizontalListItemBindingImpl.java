/*
 * No variables here: every setVariable call returns false and rebinding changes no view.
 */
package com.pelnenix.bearing.databinding;

public class GuideCardSimpleHorizontalListItemBindingImpl extends SimpleBindingImpl {
    public GuideCardSimpleHorizontalListItemBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
