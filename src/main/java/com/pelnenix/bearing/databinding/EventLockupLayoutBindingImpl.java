package com.pelnenix.bearing.databinding;

public class EventLockupLayoutBindingImpl extends SimpleBindingImpl {
    public EventLockupLayoutBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
