package com.zallaro.ui.screens.gallery

import kotlinx.coroutines.delay

/**
 * Once scrolling has stopped, wait briefly and then warm previews for the given ids.
 */
internal suspend fun warmPreviews(pair: Pair<Boolean, List<String>>, onWarmPreview: (String) -> Unit) {
    val (scrolling, ids) = pair
    // Skip while scrolling; an empty list needs no pause.
    if (scrolling || ids.isEmpty()) return
    // If cancelled during this pause, nothing is warmed.
    delay(320L)
    ids.forEach(onWarmPreview)
}
