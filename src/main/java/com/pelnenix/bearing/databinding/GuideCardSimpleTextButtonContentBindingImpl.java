/*
 * Binds a text and a button from a SimpleTextButtonViewModel. The click listener is set once at
 * construction and reads the view model at tap time. A later setVariable therefore takes effect
 * without re-registering it, and a tap with no model does nothing. Both texts are hidden when
 * empty.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.pelnenix.bearing.BR;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel;

/** A text above a button; the button runs the view model's action. */
public class GuideCardSimpleTextButtonContentBindingImpl extends SimpleBindingImpl {
    private final TextView text;
    private final TextView button;
    private SimpleTextButtonViewModel mViewModel;

    public GuideCardSimpleTextButtonContentBindingImpl(DataBindingComponent c, View root) {
        super(c, root, 0);
        Object[] b = mapBindings(c, root, 3, null, null);
        text = (TextView) b[1];
        button = (TextView) b[2];
        button.setOnClickListener(v -> {
            if (mViewModel != null) mViewModel.onAction(v);
        });
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != BR.viewModel) return false;
        mViewModel = (SimpleTextButtonViewModel) variable;
        invalidateAll();
        return true;
    }

    @Override
    protected void bindViews() {
        setTextOrGone(text, mViewModel == null ? null : mViewModel.getText());
        // With no action text the button is gone, so the user cannot tap it.
        setTextOrGone(button, mViewModel == null ? null : mViewModel.getActionText());
    }
}
