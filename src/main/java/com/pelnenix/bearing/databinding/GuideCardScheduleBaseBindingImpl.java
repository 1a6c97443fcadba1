/*
 * Binds a dated row from a DatedViewModel. Each text view shows its value, or is gone when the
 * value is null or empty, and a tap on the root opens the detail page. A null view model hides
 * every field and removes the click listener, so bindViews can run before setVariable and leaves
 * an empty row.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.pelnenix.bearing.BR;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.DatedViewModel;

/** A dated row (session, schedule item or note): day and times, name, location; a tap opens its detail page. */
public class GuideCardScheduleBaseBindingImpl extends SimpleBindingImpl {
    private final View root;
    private final TextView dayOfWeek;
    private final TextView timeInfo1;
    private final TextView timeInfo2;
    private final TextView name;
    private final TextView location;
    private DatedViewModel mViewModel;

    public GuideCardScheduleBaseBindingImpl(DataBindingComponent c, View root) {
        super(c, root, 0);
        Object[] b = mapBindings(c, root, 6, null, null);
        this.root = root;
        dayOfWeek = (TextView) b[1];
        timeInfo1 = (TextView) b[2];
        timeInfo2 = (TextView) b[3];
        name = (TextView) b[4];
        location = (TextView) b[5];
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != BR.viewModel) return false;
        mViewModel = (DatedViewModel) variable;
        invalidateAll();
        return true;
    }

    @Override
    protected void bindViews() {
        DatedViewModel vm = mViewModel;
        setTextOrGone(dayOfWeek, vm == null ? null : vm.getDayOfWeek());
        setTextOrGone(timeInfo1, vm == null ? null : vm.getTimeInfo1());
        setTextOrGone(timeInfo2, vm == null ? null : vm.getTimeInfo2());
        setTextOrGone(name, vm == null ? null : vm.getName());
        // The location is hidden both when the model turns it off and when it is empty. For
        // example, getShowLocation() false passes null, so the view is gone even when a location
        // exists.
        setTextOrGone(location, vm == null || !vm.getShowLocation() ? null : vm.getLocation());
        root.setOnClickListener(vm == null ? null : vm::navigateToDetailPage);
    }
}
