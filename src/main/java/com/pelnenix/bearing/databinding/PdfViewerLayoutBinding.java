/*
 * Abstract binding type for the PDF page viewer layout. It holds the PdfViewModel variable and its
 * getter, and leaves the setter to the implementation, which also registers the model's observable
 * fields. inflate inflates that layout with the default binding component and returns its binding.
 */
package com.pelnenix.bearing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.viewmodel.PdfViewModel;

/** Variable of pdf_viewer_layout, the in-app PDF page viewer. */
public abstract class PdfViewerLayoutBinding extends SimpleBindingImpl {
    /**
     * Read by the implementation's click handlers, layout listener and bindViews; null until
     * setViewModel is called.
     */
    @Bindable
    protected PdfViewModel mViewModel;

    protected PdfViewerLayoutBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setViewModel(@Nullable PdfViewModel viewModel);

    @Nullable
    public PdfViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static PdfViewerLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return SimpleBindingImpl.<PdfViewerLayoutBinding>inflateInternal(inflater, R.layout.pdf_viewer_layout, root,
                attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
