/*
 * Shows a progress bar while the GuideViewModel's loading flag is true. setVariable registers that
 * flag as observed field 0. When the flag changes, onFieldChange marks the binding dirty and a
 * rebind reruns bindViews.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.pelnenix.bearing.BR;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel;

/** The guide screen: the progress bar follows the view model's loading flag (observed field 0). */
public class NaxGuideLayoutBindingImpl extends SimpleBindingImpl {
    private final View progress;
    private GuideViewModel mViewModel;

    public NaxGuideLayoutBindingImpl(DataBindingComponent c, View root) {
        super(c, root, 1);
        progress = (View) mapBindings(c, root, 2, null, null)[1];
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != BR.viewModel) return false;
        mViewModel = (GuideViewModel) variable;
        // Passing null drops the observation of an earlier view model's flag.
        updateRegistration(0, mViewModel == null ? null : mViewModel.getLoading());
        invalidateAll();
        return true;
    }

    @Override
    protected void bindViews() {
        // A null view model counts as not loading, so the bar is gone.
        boolean loading = mViewModel != null && mViewModel.getLoading().get();
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
