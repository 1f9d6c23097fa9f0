/*
 * Holds an image's zoom and pan as observable Compose state.
 */
package com.zallaro.ui.screens.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class ZoomableImageState {
    /**
     * Starts unscaled: scale 1, no offset.
     */
    var scale by mutableStateOf(1f)
    var offsetX by mutableStateOf(0f)
    var offsetY by mutableStateOf(0f)
}
