/*
 * Fixed set of three glyph choices; declaration order sets each ordinal.
 */
package com.zallaro.ui.screens.vault

internal enum class TrustGlyph {
    Shield,
    Lock,
    Diamond,
}
