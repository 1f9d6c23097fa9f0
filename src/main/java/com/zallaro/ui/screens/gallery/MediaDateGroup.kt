package com.zallaro.ui.screens.gallery

import com.zallaro.domain.models.DriveItem

/** Media grouped by date. */
internal data class MediaDateGroup(val label: String, val items: List<DriveItem>)
