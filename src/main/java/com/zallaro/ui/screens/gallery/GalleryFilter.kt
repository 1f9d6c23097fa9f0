package com.zallaro.ui.screens.gallery

/** Gallery dosya tipi filtresi ve sayısı. */
internal data class GalleryFilter(
    val type: GalleryFilterType,
    val count: Int
)
