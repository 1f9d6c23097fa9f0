package com.zallaro.ui.screens.gallery

import com.zallaro.domain.models.DriveItem

/** A shared key for media items and date separators. */
sealed interface GalleryEntry {
    /**
     * The distinct prefixes stop a header title and an item id from producing the same key.
     */
    val key: String
    data class Header(val title: String) : GalleryEntry { override val key = "date:$title" }
    data class Media(val item: DriveItem) : GalleryEntry { override val key = "media:${item.id}" }
}
