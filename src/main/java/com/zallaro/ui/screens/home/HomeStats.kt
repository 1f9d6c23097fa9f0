/*
 * Holds total used bytes, the item count and the readable used-bytes label.
 */
package com.zallaro.ui.screens.home

internal data class HomeStats(
    val usedBytes: Long,
    val fileCount: Int,
    val usedLabel: String,
)
