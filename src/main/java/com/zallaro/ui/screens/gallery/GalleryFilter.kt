package com.zallaro.ui.screens.gallery

/** A gallery file-type filter and its item count. */
internal data class GalleryFilter(
    val type: GalleryFilterType,
    val count: Int
)
