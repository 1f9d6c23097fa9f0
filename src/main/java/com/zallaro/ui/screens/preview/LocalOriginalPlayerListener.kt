/*
 * Mirrors ExoPlayer events for local original playback into shared Compose state: a prepared flag,
 * a first-frame flag and a one-shot error report. The first-frame telemetry mark takes its elapsed
 * time from the play-request timestamp held in another state object.
 */
package com.zallaro.ui.screens.preview

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.zallaro.data.transfer.TransferBenchmarkStage
import com.zallaro.data.transfer.TransferBenchmarkTelemetry
import com.zallaro.data.transfer.TransferPreview

internal class LocalOriginalPlayerListener(
    private val preparedState: MutableState<Boolean>,
    private val onLocalPlaybackError: ((String) -> Unit)?,
    private val preview: TransferPreview,
    private val errorReportedState: MutableState<Boolean>,
    private val context: Context,
    private val player: ExoPlayer,
    private val firstFrameRenderedState: MutableState<Boolean>,
    private val playRequestedAtMillisState: MutableState<Long>,
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        // Ended still counts as prepared, so only the idle and buffering states clear the flag.
        preparedState.value = state == Player.STATE_READY || state == Player.STATE_ENDED
    }

    override fun onPlayerError(error: PlaybackException) {
        // The shared flag lets the error callback fire at most once while the flag stays set, even
        // if the player reports several errors.
        if (errorReportedState.value) return
        errorReportedState.value = true
        onLocalPlaybackError?.invoke(preview.recordId)
    }

    override fun onRenderedFirstFrame() {
        firstFrameRenderedState.value = true
        TransferBenchmarkTelemetry.mark(
            context = context,
            stage = TransferBenchmarkStage.FirstFrame,
            elapsedMillis = playRequestedAtMillisState.value.elapsedSinceMillis(),
            detail = "source=local_original position=${player.currentPosition}",
        )
    }
}
