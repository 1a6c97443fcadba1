/*
 * Binds one sponsor tile from the SponsorViewModel passed to setVariable. Each set marks the
 * binding dirty, so the next rebind runs bindViews. bindViews shows either the loaded logo or the
 * name, never both, and routes taps on the whole tile to the view model. With no view model set,
 * bindViews leaves the views as they were.
 */
package com.pelnenix.bearing.databinding;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.pelnenix.bearing.BR;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel;
import com.pelnenix.bearing.client.util.ImageLoader;

/** A sponsor tile: the logo, or the name when there is no logo; a tap opens the sponsor's page. */
public class GuideCardFeaturedSponsorsItemBindingImpl extends SimpleBindingImpl {
    private final View root;
    private final ImageView logo;
    private final TextView name;
    private SponsorViewModel mViewModel;

    public GuideCardFeaturedSponsorsItemBindingImpl(DataBindingComponent c, View root) {
        super(c, root, 0);
        // Three binding slots; the logo and the name sit at indices 1 and 2.
        Object[] b = mapBindings(c, root, 3, null, null);
        this.root = root;
        logo = (ImageView) b[1];
        name = (TextView) b[2];
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != BR.viewModel) return false;
        mViewModel = (SponsorViewModel) variable;
        invalidateAll();
        return true;
    }

    @Override
    protected void bindViews() {
        SponsorViewModel vm = mViewModel;
        if (vm == null) return;
        // A null or empty asset URL means no logo: the logo view is gone and the name shows in its
        // place.
        boolean hasLogo = !TextUtils.isEmpty(vm.getAssetUrl());
        logo.setVisibility(hasLogo ? View.VISIBLE : View.GONE);
        if (hasLogo) ImageLoader.loadImage(new DrawableImageViewTarget(logo), vm.getAssetUrl(), new ImageLoader.Options());
        setTextOrGone(name, hasLogo ? null : vm.getName());
        root.setOnClickListener(vm::navigateToDetailPage);
    }
}
