/*
 * Immutable storage summary: a preformatted usage label plus file and media counts.
 */
package com.zallaro.ui.screens.settings

internal data class StorageStats(
    val usedLabel: String,
    val fileCount: Int,
    val mediaCount: Int,
)
