package com.pelnenix.bearing.databinding;

public class QuickLinkItemBindingImpl extends SimpleBindingImpl {
    /**
     * No variables: every set is refused and nothing is bound.
     */
    public QuickLinkItemBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
