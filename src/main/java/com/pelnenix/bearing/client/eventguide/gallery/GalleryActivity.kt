package com.pelnenix.bearing.client.eventguide.gallery

import com.pelnenix.bearing.client.eventguide.detail.SingleFragmentActivity

/** Gallery screen of nx://gallery?galleryMode=…&tableName=…&oid=… with the extra "allPhotos". */
class GalleryActivity : SingleFragmentActivity() {
    override fun createFragment() = GalleryFragment()
}
