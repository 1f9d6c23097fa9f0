/*
 * Holds one storage category row: its byte total, readable label, share of all bytes, color and
 * glyph.
 */
package com.zallaro.ui.screens.home

import androidx.compose.ui.graphics.Color
import com.zallaro.ui.components.AppGlyph

internal data class HomeCategory(
    val label: String,
    val bytes: Long,
    val bytesLabel: String,
    val fraction: Float,
    val color: Color,
    val glyph: AppGlyph,
)
