package com.pelnenix.bearing.client.eventguide.gallery

import android.content.Context
import android.content.Intent
import com.pelnenix.bearing.client.model.Asset

/**
 * Holds the photos of one entity and opens the gallery full screen at the tapped photo, so the
 * user can swipe through all of them.
 */
class FullScreenImageLoader(private val context: Context, private val tableName: String, private val oid: String) {

    private val assets = ArrayList<Asset>()

    fun clearAllAssets() = assets.clear()

    fun addAllAssets(list: List<Asset>) {
        assets.addAll(list)
    }

    fun show(asset: Asset) {
        context.startActivity(Intent(context, GalleryActivity::class.java)
            .putExtra("galleryMode", GalleryMode.FULL_SCREEN.toString())
            .putExtra("tableName", tableName)
            .putExtra("oid", oid)
            .putExtra("position", assets.indexOf(asset).coerceAtLeast(0))
            .putParcelableArrayListExtra("allPhotos", ArrayList(assets)))
    }
}
