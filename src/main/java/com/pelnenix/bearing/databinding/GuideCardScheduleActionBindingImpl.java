/*
 * Binds an action row from a ScheduleActionViewModel. Unlike the person and sponsor cards,
 * bindViews also runs with no view model and then empties the row: no icon, every text hidden, no
 * start drawable on the action text and no click listener. Nothing from an earlier model stays.
 * Each setVariable marks the binding dirty so the next rebind applies the new model.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.pelnenix.bearing.BR;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel;

/** An action row (poll, survey, Live Q&A, map): icon, heading, description and action text; a tap runs it. */
public class GuideCardScheduleActionBindingImpl extends SimpleBindingImpl {
    private final View root;
    private final ImageView icon;
    private final TextView heading;
    private final TextView description;
    private final TextView actionText;
    private ScheduleActionViewModel mViewModel;

    public GuideCardScheduleActionBindingImpl(DataBindingComponent c, View root) {
        super(c, root, 0);
        Object[] b = mapBindings(c, root, 5, null, null);
        this.root = root;
        icon = (ImageView) b[1];
        heading = (TextView) b[2];
        description = (TextView) b[3];
        actionText = (TextView) b[4];
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != BR.viewModel) return false;
        mViewModel = (ScheduleActionViewModel) variable;
        invalidateAll();
        return true;
    }

    @Override
    protected void bindViews() {
        ScheduleActionViewModel vm = mViewModel;
        // Resource id 0 stands for no icon: setImageResource(0) clears the image and the view is
        // then gone.
        int iconResId = vm == null ? 0 : vm.getIconResId();
        icon.setImageResource(iconResId);
        icon.setVisibility(iconResId == 0 ? View.GONE : View.VISIBLE);
        setTextOrGone(heading, vm == null ? null : vm.getHeading());
        setTextOrGone(description, vm == null ? null : vm.getDescription());
        setTextOrGone(actionText, vm == null ? null : vm.getActionText());
        // The action icon goes on the start side, which follows layout direction; 0 removes any
        // drawable there.
        actionText.setCompoundDrawablesRelativeWithIntrinsicBounds(vm == null ? 0 : vm.getActionIcon(), 0, 0, 0);
        root.setOnClickListener(vm == null ? null : vm::onAction);
    }
}
