package com.pelnenix.bearing.databinding;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

/**
 * Plumbing shared by the bindings that have no generated base class: one dirty flag, and any
 * variable or observed field change re-binds every view. A layout without variables binds nothing.
 */
class SimpleBindingImpl extends ViewDataBinding {
    /**
     * Guarded by this; set by invalidateAll and field changes, and cleared just before the views
     * are rebound.
     */
    private boolean mDirty;

    SimpleBindingImpl(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        // The plain layout tag is cleared; setRootTag then ties the root view to this binding.
        root.setTag(null);
        setRootTag(root);
        // Starts dirty, so the first binding pass sets every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirty;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            mDirty = true;
        }
        // True for every field, so any observed change leads to a full rebind.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared before bindViews, so a change made during binding marks it dirty again
            // instead of being lost.
            mDirty = false;
        }
        bindViews();
    }

    /** Sets every bound view from the current variables. */
    protected void bindViews() {
    }

    /** Shows the text, or hides the view when there is none. */
    static void setTextOrGone(TextView view, CharSequence text) {
        TextViewBindingAdapter.setText(view, text);
        // Null or empty text hides the view.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
