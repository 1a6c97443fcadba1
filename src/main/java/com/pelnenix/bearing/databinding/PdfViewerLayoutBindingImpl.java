/*
 * Binds the PDF viewer to a PdfViewModel. setViewModel registers five observable fields of the
 * model as fields 0 to 4: the bitmap, the two button states, the current page and the page total.
 * A change to any of them marks the binding dirty, and the next rebind refreshes every view at
 * once. Click and layout listeners are created once in the constructor and read mViewModel when
 * they fire. They follow whichever model is current and do nothing while it is null.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.pelnenix.bearing.BR;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.viewmodel.PdfViewModel;

/**
 * Shows the rendered page, "page / total" and the previous and next buttons; the five observable
 * fields of the view model are fields 0-4. A layout change of the page view re-renders the page.
 */
public class PdfViewerLayoutBindingImpl extends PdfViewerLayoutBinding {
    private final ImageView page;
    private final View previous;
    private final TextView pageNumber;
    private final View next;
    private final View.OnLayoutChangeListener layoutListener;

    public PdfViewerLayoutBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Five local fields, one for each updateRegistration id 0 to 4 used in setViewModel.
        super(bindingComponent, root, 5);
        Object[] b = mapBindings(bindingComponent, root, 5, null, null);
        page = (ImageView) b[1];
        previous = (View) b[2];
        pageNumber = (TextView) b[3];
        next = (View) b[4];
        previous.setOnClickListener(v -> {
            if (mViewModel != null) mViewModel.onPreviousDocClick();
        });
        next.setOnClickListener(v -> {
            if (mViewModel != null) mViewModel.onNextDocClick();
        });
        layoutListener = (v, l, t, r, bottom, ol, ot, or, ob) -> {
            if (mViewModel != null) mViewModel.onLayoutChanged(v);
        };
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (BR.viewModel != variableId) return false;
        setViewModel((PdfViewModel) variable);
        return true;
    }

    @Override
    public void setViewModel(PdfViewModel viewModel) {
        mViewModel = viewModel;
        updateRegistration(0, viewModel == null ? null : viewModel.getImageBitmap());
        updateRegistration(1, viewModel == null ? null : viewModel.getPrevButtonEnabled());
        updateRegistration(2, viewModel == null ? null : viewModel.getNextButtonEnabled());
        updateRegistration(3, viewModel == null ? null : viewModel.getPdfCurrentPage());
        updateRegistration(4, viewModel == null ? null : viewModel.getPdfPageTotal());
        // The listener is passed as the new value only while a model is set; with a null model the
        // new value passed is null.
        PdfViewModel.setOnLayoutChangeListener(page, layoutListener, viewModel == null ? null : layoutListener);
        invalidateAll();
    }

    @Override
    protected void bindViews() {
        PdfViewModel vm = mViewModel;
        if (vm == null) return;
        page.setImageBitmap(vm.getImageBitmap().get());
        previous.setEnabled(vm.getPrevButtonEnabled().get());
        next.setEnabled(vm.getNextButtonEnabled().get());
        // Formats the string resource with the current page and the total as its two arguments,
        // for example 3 and 10.
        pageNumber.setText(pageNumber.getResources().getString(R.string.pdf_page_of,
                vm.getPdfCurrentPage().get(), vm.getPdfPageTotal().get()));
    }
}
