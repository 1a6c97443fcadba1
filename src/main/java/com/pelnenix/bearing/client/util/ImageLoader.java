package com.pelnenix.bearing.client.util;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ViewTarget;

import com.pelnenix.bearing.client.ApplicationDelegate;

/** Glide wrapper; a url "drawable://<id>" loads that drawable resource. */
public class ImageLoader {
    /**
     * Unset fields mean no crop and no listener.
     */
    public static class Options {
        public boolean centerCrop;
        public boolean circleCrop;
        public RequestListener<Drawable> listener;
    }

    public static void loadImage(ViewTarget<?, Drawable> target, String url, Options options) {
        Object model = url != null && url.startsWith("drawable://")
                ? (Object) Integer.valueOf(url.substring("drawable://".length())) : url;
        // Glide would restart the view's equal earlier request with its old listener, so a retry
        // from a listener (PhotoDataBinder) would never get its own; the earlier one is cleared.
        Glide.with(target.getView()).clear(target);
        RequestBuilder<Drawable> request = Glide.with(target.getView()).load(model);
        if (options.centerCrop) request = request.centerCrop();
        if (options.circleCrop) request = request.circleCrop();
        // A listener is attached only when one is given.
        if (options.listener != null) request = request.listener(options.listener);
        request.into(target);
    }
}
