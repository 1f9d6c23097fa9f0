package com.zallaro.ui.screens.upload

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallaro.UpdatedAtDescending
import com.zallaro.data.transfer.TransferProgress
import com.zallaro.data.transfer.upload.UploadQueueItem
import com.zallaro.data.transfer.upload.UploadQueueState
import com.zallaro.data.transfer.upload.UploadQueueSummary
import com.zallaro.domain.models.DriveFolder
import com.zallaro.domain.models.DriveFolderIds
import com.zallaro.ui.components.AppScreenHeader
import com.zallaro.ui.components.PrimaryTelegramButton
import com.zallaro.ui.components.SecondaryTelegramButton
import com.zallaro.ui.components.toReadableBytes
import com.zallaro.ui.theme.telegramBorder
import com.zallaro.ui.theme.telegramPrimary
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramSurface
import com.zallaro.ui.theme.telegramText

/**
 * The pause, resume, retry and cancel callbacks each take the uploadId of one queue item.
 */
@Composable
fun UploadScreen(
    busy: Boolean,
    telegramReady: Boolean,
    folders: List<DriveFolder>,
    uploadProgress: TransferProgress?,
    uploadQueue: List<UploadQueueItem>,
    contentPadding: PaddingValues,
    onPickUploadFile: (String) -> Unit,
    onPauseUpload: (String) -> Unit,
    onResumeUpload: (String) -> Unit,
    onRetryUpload: (String) -> Unit,
    onCancelUpload: (String) -> Unit,
) {
    var selectedFolderId by rememberSaveable { mutableStateOf(DriveFolderIds.SAVED_MESSAGES) }
    val orderedQueue = remember(uploadQueue) { uploadQueue.sortedWith(UpdatedAtDescending()) }
    val summary = remember(uploadQueue) {
        UploadQueueSummary(
            totalFiles = uploadQueue.size,
            activeFiles = uploadQueue.count { it.isActive },
            completedFiles = uploadQueue.count { it.uploadState == UploadQueueState.COMPLETED },
            failedFiles = uploadQueue.count { it.uploadState == UploadQueueState.FAILED },
            uploadedBytes = uploadQueue.sumOf { it.uploadedBytes },
            totalBytes = uploadQueue.sumOf { it.totalBytes },
            speedBytesPerSecond = uploadQueue.sumOf { it.speedBytesPerSecond },
        )
    }

    LazyColumn(
        contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 16.dp + contentPadding.calculateBottomPadding()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            AppScreenHeader(
                title = "Upload",
                subtitle = if (telegramReady) "Files are encrypted before they leave this device" else "Connect Telegram to start uploading",
            )
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Folder", color = telegramText, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(folders, key = { it.id }) { folder ->
                        val selected = folder.id == selectedFolderId
                        Surface(
                            onClick = { selectedFolderId = folder.id },
                            shape = RoundedCornerShape(12.dp),
                            color = if (selected) telegramPrimary.copy(alpha = 0.10f) else Color.Transparent,
                            border = BorderStroke(1.dp, if (selected) telegramPrimary else telegramBorder),
                        ) {
                            Text(
                                folder.name,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                                color = if (selected) telegramPrimary else telegramSubtext,
                                fontWeight = FontWeight.Black,
                            )
                        }
                    }
                }
            }
        }
        item {
            PrimaryTelegramButton("Choose files", onClick = { onPickUploadFile(selectedFolderId) }, enabled = !busy, blue = true)
        }
        uploadProgress?.let { progress ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${progress.fileName} - ${progress.stage}", color = telegramText, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    LinearProgressIndicator(progress = { progress.fraction }, modifier = Modifier.fillMaxWidth())
                }
            }
        }
        if (orderedQueue.isNotEmpty()) {
            item {
                Text(
                    "${summary.completedFiles} of ${summary.totalFiles} done - ${summary.activeFiles} active - ${summary.failedFiles} failed - " +
                        "${summary.uploadedBytes.toReadableBytes()} of ${summary.totalBytes.toReadableBytes()}",
                    color = telegramSubtext,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        items(orderedQueue, key = { it.uploadId }) { item ->
            UploadQueueRow(item, onPauseUpload, onResumeUpload, onRetryUpload, onCancelUpload)
        }
    }
}

@Composable
private fun UploadQueueRow(
    item: UploadQueueItem,
    onPause: (String) -> Unit,
    onResume: (String) -> Unit,
    onRetry: (String) -> Unit,
    onCancel: (String) -> Unit,
) {
    Surface(shape = RoundedCornerShape(16.dp), color = telegramSurface, border = BorderStroke(1.dp, telegramBorder)) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(item.fileName, color = telegramText, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                buildString {
                    append(item.uploadState.name.lowercase().replaceFirstChar { it.uppercase() })
                    append(" - ${item.uploadedBytes.toReadableBytes()} of ${item.totalBytes.toReadableBytes()}")
                    if (item.speedBytesPerSecond > 0) append(" - ${item.speedBytesPerSecond.toReadableBytes()}/s")
                    item.etaSeconds?.let { append(" - ${it}s left") }
                    if (item.retryCount > 0) append(" - retry ${item.retryCount}")
                },
                color = telegramSubtext,
                style = MaterialTheme.typography.bodySmall,
            )
            LinearProgressIndicator(progress = { item.fraction }, modifier = Modifier.fillMaxWidth())
            if (item.message.isNotBlank()) {
                Text(item.message, color = telegramSubtext, style = MaterialTheme.typography.bodySmall)
            }
            if (!item.isTerminal) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    when (item.uploadState) {
                        UploadQueueState.PAUSED -> SecondaryTelegramButton("Resume", { onResume(item.uploadId) })
                        UploadQueueState.FAILED -> SecondaryTelegramButton("Retry", { onRetry(item.uploadId) })
                        else -> SecondaryTelegramButton("Pause", { onPause(item.uploadId) })
                    }
                    SecondaryTelegramButton("Cancel", { onCancel(item.uploadId) }, danger = true)
                }
            }
        }
    }
}
