/*
 * Turns ExoPlayer events for a streamed preview into shared Compose state, benchmark telemetry and
 * cache prefetch requests. A play request stamps the start time that the ready and first-frame
 * marks later measure against, so those marks depend on the play-request state being set first.
 * Each prefetch call passes the stream URI, plus a position and duration from the player: startup
 * prefetch on play, the seek target on seeks, and the current position after the first frame.
 */
package com.zallaro.ui.screens.preview

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.zallaro.data.streaming.SmartStreamingCache
import com.zallaro.data.transfer.TransferBenchmarkStage
import com.zallaro.data.transfer.TransferBenchmarkTelemetry
import com.zallaro.data.transfer.TransferPreview

internal class StreamingPlayerListener(
    private val context: Context,
    private val preview: TransferPreview,
    private val player: ExoPlayer,
    private val preparedState: MutableState<Boolean>,
    private val readyLoggedState: MutableState<Boolean>,
    private val playRequestedAtMillisState: MutableState<Long>,
    private val streamingCache: SmartStreamingCache,
    private val streamUri: Uri,
    private val firstFrameRenderedState: MutableState<Boolean>,
    private val playRequestedState: MutableState<Boolean>,
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        preparedState.value = state == Player.STATE_READY || state == Player.STATE_ENDED
        // The ready mark is logged only once while the flag stays set, so later rebuffer-to-ready
        // transitions skip it.
        if (state == Player.STATE_READY && !readyLoggedState.value) {
            readyLoggedState.value = true
            TransferBenchmarkTelemetry.mark(
                context = context,
                stage = TransferBenchmarkStage.Prefetch,
                elapsedMillis = playRequestedAtMillisState.value.elapsedSinceMillis(),
                detail = "event=player_ready proxy=${preview.proxyStreamUri != null} " +
                    "position=${player.currentPosition} duration=${player.duration}",
            )
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // This is skipped once a frame has rendered, so pausing and resuming mid-playback neither
        // restamps the timer nor asks for startup prefetch again.
        if (playWhenReady && !firstFrameRenderedState.value) {
            // Only the first play request stamps the clock; repeated requests before the first
            // frame keep the original start time but still ask for startup prefetch.
            if (!playRequestedState.value) {
                playRequestedAtMillisState.value = SystemClock.elapsedRealtime()
                TransferBenchmarkTelemetry.mark(
                    context = context,
                    stage = TransferBenchmarkStage.Prefetch,
                    detail = "event=play_requested proxy=${preview.proxyStreamUri != null} reason=player_control",
                )
            }
            playRequestedState.value = true
            streamingCache.prefetchStartup(streamUri)
        }
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Only seek discontinuities are marked and prefetched; every other reason is ignored.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            TransferBenchmarkTelemetry.mark(
                context = context,
                stage = TransferBenchmarkStage.Seek,
                detail = "proxy=${preview.proxyStreamUri != null} " +
                    "from=${oldPosition.positionMs} to=${newPosition.positionMs}",
            )
            streamingCache.prefetchSeek(streamUri, newPosition.positionMs, player.duration)
        }
    }

    override fun onRenderedFirstFrame() {
        firstFrameRenderedState.value = true
        TransferBenchmarkTelemetry.mark(
            context = context,
            stage = TransferBenchmarkStage.FirstFrame,
            elapsedMillis = playRequestedAtMillisState.value.elapsedSinceMillis(),
            detail = "proxy=${preview.proxyStreamUri != null} position=${player.currentPosition}",
        )
        // The position is read after the first frame renders, so the prefetch request starts from
        // the point playback has actually reached.
        streamingCache.prefetchPlaybackPosition(streamUri, player.currentPosition, player.duration)
    }
}
