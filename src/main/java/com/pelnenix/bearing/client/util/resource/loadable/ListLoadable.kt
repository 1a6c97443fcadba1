package com.pelnenix.bearing.client.util.resource.loadable

import android.net.Uri

/** A downloadable resource named by its URL: [assetPath] is its path relative to the event asset folder. */
class ListLoadable(url: String) {
    private val uri = Uri.parse(url)
    val assetPath: String = uri.path.orEmpty().trimStart('/')
    val assetName: String = uri.lastPathSegment.orEmpty()
}
