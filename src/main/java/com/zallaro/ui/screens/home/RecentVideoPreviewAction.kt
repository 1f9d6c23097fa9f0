/*
 * A click action that forwards the captured item's id to the preview callback when it is invoked.
 */
package com.zallaro.ui.screens.home

import com.zallaro.domain.models.DriveItem

internal class RecentVideoPreviewAction(
    private val onPreviewFile: (itemId: String) -> Unit,
    private val item: DriveItem,
) : () -> Unit {
    override fun invoke() = onPreviewFile(item.id)
}
