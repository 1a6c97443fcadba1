package com.pelnenix.bearing.databinding;

public class EventCountdownLayoutBindingImpl extends SimpleBindingImpl {
    public EventCountdownLayoutBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
