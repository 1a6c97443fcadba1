/*
 * Binds a tappable text whose root view is itself the TextView, so no binding slots are mapped.
 * Each rebind sets the text and replaces the click listener with one bound to the current view
 * model. When there is no model, it clears both.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.pelnenix.bearing.BR;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel;

/** A text (the root view) that runs the view model's action when tapped. */
public class GuideCardSimpleTextActionContentBindingImpl extends SimpleBindingImpl {
    private final TextView text;
    private SimpleTextActionViewModel mViewModel;

    public GuideCardSimpleTextActionContentBindingImpl(DataBindingComponent c, View root) {
        super(c, root, 0);
        text = (TextView) root;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != BR.viewModel) return false;
        mViewModel = (SimpleTextActionViewModel) variable;
        invalidateAll();
        return true;
    }

    @Override
    protected void bindViews() {
        SimpleTextActionViewModel vm = mViewModel;
        // Unlike setTextOrGone, this keeps the view visible even when the text is null or empty.
        TextViewBindingAdapter.setText(text, vm == null ? null : vm.getText());
        text.setOnClickListener(vm == null ? null : vm::onAction);
    }
}
