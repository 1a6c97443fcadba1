/*
 * Holds no variables; bindViews is inherited empty, so nothing binds.
 */
package com.pelnenix.bearing.databinding;

public class MoreListItemBindingImpl extends SimpleBindingImpl {
    public MoreListItemBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
