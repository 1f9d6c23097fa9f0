package com.zallaro.ui.screens.gallery

import com.zallaro.domain.models.DriveItem

/** Tarihlere göre gruplanmış medya. */
internal data class MediaDateGroup(val label: String, val items: List<DriveItem>)
