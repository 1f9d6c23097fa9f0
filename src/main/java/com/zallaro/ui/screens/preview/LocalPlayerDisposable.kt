/*
 * Tears down a local player: its listener is detached first, and then the player is released.
 */
package com.zallaro.ui.screens.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class LocalPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: LocalOriginalPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
