package com.zallaro.ui.screens.preview

import android.net.Uri
import android.os.SystemClock
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.zallaro.data.streaming.SmartStreamingCache
import com.zallaro.data.transfer.TransferPlaybackSource
import com.zallaro.data.transfer.TransferPreview
import com.zallaro.ui.components.toReadableBytes
import java.text.DateFormat
import java.util.Date

/** Longest edge, in pixels, of the decoded full image. */
private const val PREVIEW_IMAGE_EDGE = 2048

internal fun Long.elapsedSinceMillis(): Long = SystemClock.elapsedRealtime() - this

/**
 * Full-screen preview. Until the prepared preview arrives only the thumbnail is shown; images open
 * zoomable, video and audio play through the streaming cache or from the local original or
 * decrypted file. onPlaybackError gets the record id of a local source that failed.
 */
@Composable
internal fun FilePreviewScreen(
    preview: TransferPreview?,
    streamingDataSourceFactory: DataSource.Factory,
    streamingCache: SmartStreamingCache,
    title: String,
    fallbackMimeType: String,
    thumbnailMimeType: String,
    thumbnailBytesBase64: String,
    info: PreviewInfo?,
    onSaveLocal: (() -> Unit)?,
    onPlaybackError: (String) -> Unit,
    onClose: () -> Unit,
) {
    val mimeType = preview?.mimeType ?: fallbackMimeType
    val thumbnail = remember(thumbnailBytesBase64, thumbnailMimeType) {
        decodePreviewThumbnail(thumbnailBytesBase64, thumbnailMimeType)?.asImageBitmap()
    }
    BackHandler(onBack = onClose)
    Surface(Modifier.fillMaxSize(), color = Color.Black) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                onSaveLocal?.let { TextButton(onClick = it) { Text("Save") } }
                TextButton(onClick = onClose) { Text("Close") }
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                when {
                    preview == null -> {
                        thumbnail?.let { Image(it, title, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                        CircularProgressIndicator()
                    }
                    mimeType.startsWith("image/") -> ZoomableImagePreview(preview, thumbnail, onPlaybackError)
                    mimeType.startsWith("video/") || mimeType.startsWith("audio/") ->
                        MediaPlayerPreview(preview, streamingDataSourceFactory, streamingCache, thumbnail, onPlaybackError)
                    else -> Text("No preview for this file type. Save it to open it.", color = Color.White)
                }
            }
            info?.let { PreviewInfoPanel(it) }
        }
    }
}

@Composable
private fun ZoomableImagePreview(preview: TransferPreview, thumbnail: ImageBitmap?, onPlaybackError: (String) -> Unit) {
    val context = LocalContext.current
    val localImageUri = preview.streamUri.takeIf { preview.playbackSource == TransferPlaybackSource.LocalOriginal }
    val image by produceState<ImageBitmap?>(null, preview) {
        loadImagePreview(localImageUri, onPlaybackError, preview, context, PREVIEW_IMAGE_EDGE)
    }
    val state = remember(preview.recordId) { ZoomableImageState() }
    (image ?: thumbnail)?.let { bitmap ->
        Image(
            bitmap,
            preview.displayName,
            Modifier
                .fillMaxSize()
                .pointerInput(state) {
                    detectTransformGestures { _, pan, zoom, _ ->
                        state.scale = (state.scale * zoom).coerceIn(1f, 5f)
                        state.offsetX += pan.x
                        state.offsetY += pan.y
                    }
                }
                .graphicsLayer {
                    scaleX = state.scale
                    scaleY = state.scale
                    translationX = state.offsetX
                    translationY = state.offsetY
                },
            contentScale = ContentScale.Fit,
        )
    }
    if (image == null) CircularProgressIndicator()
}

@Composable
private fun MediaPlayerPreview(
    preview: TransferPreview,
    streamingDataSourceFactory: DataSource.Factory,
    streamingCache: SmartStreamingCache,
    thumbnail: ImageBitmap?,
    onPlaybackError: (String) -> Unit,
) {
    val context = LocalContext.current
    val player = remember(preview) { ExoPlayer.Builder(context).build() }
    val prepared = remember(preview) { mutableStateOf(false) }
    val firstFrameRendered = remember(preview) { mutableStateOf(false) }
    val playRequestedAt = remember(preview) { mutableStateOf(SystemClock.elapsedRealtime()) }
    val playing = remember(preview) { mutableStateOf(true) }
    // The cloud stream prefers the lighter proxy rendition when the manifest has one.
    val streamUri = (preview.proxyStreamUri ?: preview.streamUri).takeIf { preview.playbackSource != TransferPlaybackSource.LocalOriginal }
    DisposableEffect(player) {
        if (streamUri != null) {
            val listener = StreamingPlayerListener(
                context, preview, player, prepared, mutableStateOf(false), playRequestedAt,
                streamingCache, streamUri, firstFrameRendered, mutableStateOf(false),
            )
            player.addListener(listener)
            player.setMediaSource(ProgressiveMediaSource.Factory(streamingDataSourceFactory).createMediaSource(MediaItem.fromUri(streamUri)))
            player.prepare()
            player.playWhenReady = true
            StreamingPlayerDisposable(player, listener, streamingCache, streamUri)
        } else {
            val listener = LocalOriginalPlayerListener(
                prepared, onPlaybackError, preview, mutableStateOf(false), context, player, firstFrameRendered, playRequestedAt,
            )
            player.addListener(listener)
            player.setMediaItem(MediaItem.fromUri(preview.streamUri ?: Uri.fromFile(preview.file)))
            player.prepare()
            player.playWhenReady = true
            LocalPlayerDisposable(player, listener)
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (preview.mimeType.startsWith("video/")) {
            AndroidView(factory = { TextureView(it).also(player::setVideoTextureView) }, modifier = Modifier.fillMaxSize())
        }
        // The thumbnail covers the surface until the first frame is drawn.
        if (!firstFrameRendered.value) {
            thumbnail?.let { Image(it, preview.displayName, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        }
        if (!prepared.value) CircularProgressIndicator()
        TextButton(
            onClick = {
                playing.value = !playing.value
                player.playWhenReady = playing.value
            },
            modifier = Modifier.align(Alignment.BottomCenter),
        ) { Text(if (playing.value) "Pause" else "Play") }
    }
}

@Composable
private fun PreviewInfoPanel(info: PreviewInfo) {
    val dateFormat = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(info.fileName, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            "${info.mimeType.ifBlank { "Unknown type" }} - ${info.sizeBytes.toReadableBytes()} " +
                "(${info.encryptedSizeBytes.toReadableBytes()} encrypted, ${info.chunkCount} chunks)",
            color = Color.White.copy(alpha = 0.72f),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Uploaded ${dateFormat.format(Date(info.uploadedAtMillis))} - modified ${dateFormat.format(Date(info.modifiedAtMillis))}",
            color = Color.White.copy(alpha = 0.72f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
