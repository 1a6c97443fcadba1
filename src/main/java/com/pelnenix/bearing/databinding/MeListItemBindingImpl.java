/*
 * Variable-free binding: setVariable returns false for every id passed.
 */
package com.pelnenix.bearing.databinding;

public class MeListItemBindingImpl extends SimpleBindingImpl {
    public MeListItemBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
