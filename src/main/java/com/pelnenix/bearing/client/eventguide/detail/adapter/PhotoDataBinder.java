/*
 * Binds a single RecyclerView row that shows an entity's photos as thumbnails in a GridLayout,
 * with a trailing "show all" button when there are more photos than fit. bindViewHolder passes the
 * sorted photo list to populatePhotos, which waits until the grid has been laid out and then calls
 * setupPhotoThumbs with the grid's width. That width, divided by the thumbnail size, sets how many
 * thumbnails appear. Each thumbnail loads through Glide with one delayed retry and carries its
 * Asset as a tag. All thumbnails share one click listener that opens the shared
 * FullScreenImageLoader, whose asset list is rebuilt on every layout pass.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryMode;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * newViewHolder always builds a plain ViewHolder and casts it to T, so a subclass that narrows T
 * must also override newViewHolder.
 */
public class PhotoDataBinder<T extends PhotoDataBinder.ViewHolder> extends RecyclerViewDataBinder<T> {
    private static final String TAG = PhotoDataBinder.class.getSimpleName();

    protected DetailPhotosModel photos;
    private View.OnClickListener onPhotoClickListener;
    private FullScreenImageLoader fullScreenImageLoader;
    private int thumbSize;

    private String entityTableName;
    private String entityOid;

    /**
     * The context is declared nullable but a null one throws IllegalStateException. It is used
     * only to build the full-screen loader and to read the thumbnail size, and it is not stored.
     */
    public PhotoDataBinder(RecyclerViewDataBindAdapter adapter, @NonNull DetailPhotosModel photos, @NonNull String entityTableName, @NonNull String entityOid, @Nullable Context context) {
        super(adapter);

        if (context == null) {
            throw new IllegalStateException("Context of " + this + "is null");
        }
        this.photos = photos;
        this.fullScreenImageLoader = new FullScreenImageLoader(context, entityTableName, entityOid);
        this.entityTableName = entityTableName;
        this.entityOid = entityOid;
        // Pixel width of one thumbnail, used as the divisor when counting how many thumbnails fit
        // across the grid.
        this.thumbSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
    }

    @Override
    public T newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_row_photos, parent, false);
        return (T) new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(T holder, int position) {
        // The position is ignored because this binder always reports a single row, which shows
        // every photo.
        populatePhotos(holder.gridLayout, photos.getAllSortedPhotos());
    }

    /**
     * When retry is true, a failed load schedules exactly one more attempt after the
     * glide_retry_timeout delay, and that attempt passes false so a second failure shows the error
     * icon. The early returns avoid starting loads for a missing context or a finishing Activity.
     */
    final void fetchPhotoWithGlide(PendingImageLayout photoThumb, String url, final boolean retry) {
        final Context context = photoThumb.getImageView().getContext();

        // do not try load image when context is null
        if (context == null) {
            return;
        }

        // do not try load image when context is an Activity that is finishing
        if (context instanceof AppCompatActivity) {
            if (((AppCompatActivity) context).isFinishing()) {
                return;
            }
        }

        ImageLoader.loadImage(new TintableTarget(photoThumb.getImageView(), false, R.color.cc_super_light_grey), url, new ImageLoader.Options() {{
            centerCrop = true;
            listener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (retry) {
                        ThreadUtil.runOnMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fetchPhotoWithGlide(photoThumb, url, false);
                            }
                        }, context.getResources().getInteger(R.integer.glide_retry_timeout));
                    } else {
                        target.onLoadFailed(photoThumb.getContext().getDrawable(R.drawable.icon_photo_error));
                    }
                    // Returning true tells Glide the failure is handled, so Glide does not apply
                    // its own failure handling. That is why the else branch sets the error
                    // drawable on the target itself.
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Returning false lets Glide place the loaded drawable into the target as
                    // usual.
                    return false;
                }
            };
        }});
    }

    /**
     * The post is needed because the grid's width is zero until it has been measured, and the
     * thumbnail count depends on that width. The grid is rebuilt on every bind.
     */
    protected void populatePhotos(@NonNull final GridLayout gridLayout, @NonNull final List<Asset> photos) {
        // wait for layout so the grid width is known
        gridLayout.post(new Runnable() {
            @Override
            public void run() {
                setupPhotoThumbs(gridLayout, gridLayout.getWidth(), photos);
            }
        });
    }

    private void setupPhotoThumbs(@NonNull GridLayout gridLayout, int containerWidth, List<Asset> photos) {
        LayoutInflater inflater = LayoutInflater.from(gridLayout.getContext());
        // The loader's assets are cleared and then re-added so that each rebuild starts from the
        // list currently being shown.
        fullScreenImageLoader.clearAllAssets();
        fullScreenImageLoader.addAllAssets(photos);
        gridLayout.removeAllViews();
        // Integer division gives the number of slots. For example, a 1080 px grid with 200 px
        // thumbnails gives 5 slots. A thumbSize of 0 or less falls back to 1 slot, which avoids
        // dividing by zero.
        final int maxImg = thumbSize > 0 ? containerWidth / thumbSize : 1;

        final boolean hasShowAll = photos.size() > maxImg;
        // With 8 photos and 5 slots, hasShowAll is true and 4 thumbnails are shown, leaving the
        // fifth slot for the button. With 3 photos, all 3 are shown and there is no button.
        int photoLeft = hasShowAll ? maxImg - 1 : photos.size();

        for (final Asset asset : photos) {
            if (photoLeft == 0) {
                break;
            }
            PendingImageLayout photoThumb = (PendingImageLayout)inflater.inflate(R.layout.photo_thumb_in_detail, gridLayout, false);
            // The asset's own thumbnail URL is preferred. If it is empty, a URL is derived from
            // the full asset URL through BucketUtil.
            final String url = TextUtils.isEmpty(asset.getThumbnailUrl()) ? BucketUtil.parseThumbBucketFlag(asset.getAssetUrl()) : asset.getThumbnailUrl();

            // Assets with no usable URL are skipped and do not reduce photoLeft, so a later asset
            // can take their slot.
            if (!TextUtils.isEmpty(url)) {
                photoThumb.getImageView().setVisibility(View.VISIBLE);
                try{
                    fetchPhotoWithGlide(photoThumb, url, true);
                }catch (IllegalArgumentException e){
                    CCLogger.warn(TAG,"loadImage: " + e.getMessage());
                }
                // The shared click listener reads this tag to decide which asset to open
                // full-screen.
                photoThumb.setTag(asset);
                photoThumb.setOnClickListener(getOnPhotoClickListener());
                gridLayout.addView(photoThumb);
                photoLeft--;
            }
        }

        if (hasShowAll) {
            View showAllButton = inflater.inflate(R.layout.show_all_button_in_photo_thumb, gridLayout, false);
            showAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CompassUriBuilder uriBuilder = new CompassUriBuilder("nx://gallery");
                    uriBuilder.appendQueryParameter("galleryMode", String.valueOf(GalleryMode.GRID));
                    uriBuilder.appendQueryParameter("tableName", entityTableName);
                    uriBuilder.appendQueryParameter("oid", entityOid);

                    Bundle bundle = new Bundle();
                    // The full photo list is sent, including photos with no thumbnail shown. It is
                    // copied into an ArrayList because putParcelableArrayList takes that type.
                    bundle.putParcelableArrayList("allPhotos", new ArrayList<>(photos));

                    Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(view.getContext(), uriBuilder.toString());
                    intent.putExtras(bundle);
                    view.getContext().startActivity(intent);
                }
            });
            gridLayout.addView(showAllButton);
        }
    }

    /**
     * The listener is created lazily once and shared by every thumbnail. Views whose tag is not an
     * Asset are ignored.
     */
    private View.OnClickListener getOnPhotoClickListener() {
        if (onPhotoClickListener == null) {
            onPhotoClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() instanceof Asset) {
                        fullScreenImageLoader.show((Asset) view.getTag());
                    }
                }
            };
        }
        return onPhotoClickListener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        GridLayout gridLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            // The inflated row layout must contain a GridLayout with id photos_grid_layout.
            gridLayout = (GridLayout) itemView.findViewById(R.id.photos_grid_layout);
        }
    }

    @Override
    public int getItemCount() {
        // Always one row, however many photos there are, because the whole grid lives in a single
        // item.
        return 1;
    }
}
