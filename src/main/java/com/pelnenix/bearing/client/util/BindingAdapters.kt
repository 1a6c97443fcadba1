package com.pelnenix.bearing.client.util

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.target.Target
import com.pelnenix.view.PersonAvatarPendingImageLayout

/** Shows the initials, then the avatar over them once it loads; no url or a failed load keeps the initials. */
fun loadAvatarImage(view: PersonAvatarPendingImageLayout, url: String?, initials: String?) {
    // A null value shows empty initials rather than none.
    view.showInitials(initials ?: "")
    // The old drawable is cleared first, so a reused view never shows a previous person's avatar
    // while the new one loads.
    view.imageView.setImageDrawable(null)
    if (url.isNullOrEmpty()) return
    ImageLoader.loadImage(DrawableImageViewTarget(view.imageView), url, ImageLoader.Options().apply {
        circleCrop = true
        listener = object : RequestListener<Drawable> {
            // Returning false lets Glide finish the failure as usual. The initials stay visible.
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean) = false

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                // The initials are hidden only once the image is ready, never before.
                view.showInitials(null)
                // Returning false lets Glide put the drawable into the target.
                return false
            }
        }
    })
}

/** The first letters of the names, e.g. "AL" for Ann Lee. */
fun initials(firstName: String?, lastName: String?): String =
    listOfNotNull(firstName, lastName).mapNotNull { it.trim().firstOrNull()?.uppercaseChar() }.joinToString("")
