package com.pelnenix.bearing.databinding;

public class EventCountdownUnitBindingImpl extends SimpleBindingImpl {
    public EventCountdownUnitBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View v) { super(c, v, 0); }
}
