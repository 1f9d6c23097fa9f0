/*
 * Bundles a folder with a count, a byte total and a display color for one card.
 */
package com.zallaro.ui.screens.drive

import androidx.compose.ui.graphics.Color
import com.zallaro.domain.models.DriveFolder

internal data class FolderCardModel(
    val folder: DriveFolder,
    val count: Int,
    val bytes: Long,
    val color: Color
)
