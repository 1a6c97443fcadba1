/*
 * Glide target for an ImageView that fills the wait with a flat colour and can tint the finished
 * drawable with that same colour.
 */
package com.pelnenix.view.glide;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

/** Shows a solid colour while loading; with tintResource the loaded drawable gets that colour too. */
public class TintableTarget extends DrawableImageViewTarget {
    private final boolean tintResource;
    private final int color;

    public TintableTarget(ImageView view, boolean tintResource, @ColorRes int colorRes) {
        super(view);
        this.tintResource = tintResource;
        // The colour resource is resolved once, here, from the view's context.
        this.color = ContextCompat.getColor(view.getContext(), colorRes);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        // A placeholder set on the request wins; the flat colour shows only when there is none.
        super.onLoadStarted(placeholder != null ? placeholder : new ColorDrawable(color));
    }

    @Override
    protected void setResource(Drawable resource) {
        if (tintResource && resource != null) {
            // mutate() keeps the tint on this drawable instead of the constant state it may share
            // with other uses of the same image.
            resource = resource.mutate();
            resource.setTint(color);
        }
        super.setResource(resource);
    }
}
