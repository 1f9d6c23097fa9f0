package com.zallaro.ui.screens.drive

import androidx.compose.ui.graphics.Color
import com.zallaro.domain.models.DriveFolder

/**
 * Private, so it is usable only within this file.
 */
private data class FolderCardModel(
    val folder: DriveFolder,
    val count: Int,
    val bytes: Long,
    val color: Color
)
