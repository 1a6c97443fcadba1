package com.pelnenix.bearing.client.eventguide.gallery

/** How the gallery screen shows its photos: a grid of thumbnails or one photo at a time. */
enum class GalleryMode { GRID, FULL_SCREEN }
