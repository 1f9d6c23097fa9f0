/*
 * Tears down a streaming player: it detaches the listener, releases the player and then cancels
 * the cache prefetch for the stream URI.
 */
package com.zallaro.ui.screens.preview

import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.zallaro.data.streaming.SmartStreamingCache

internal class StreamingPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: StreamingPlayerListener,
    private val streamingCache: SmartStreamingCache,
    private val streamUri: Uri,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
        streamingCache.cancelPrefetch(streamUri)
    }
}
