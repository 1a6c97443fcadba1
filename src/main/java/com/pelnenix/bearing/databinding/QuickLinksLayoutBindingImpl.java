package com.pelnenix.bearing.databinding;

public class QuickLinksLayoutBindingImpl extends SimpleBindingImpl {
    /**
     * Plain layout; setVariable always returns false and nothing binds.
     */
    public QuickLinksLayoutBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
