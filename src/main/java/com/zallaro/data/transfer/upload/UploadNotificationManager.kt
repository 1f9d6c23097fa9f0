package com.zallaro.data.transfer.upload

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zallaro.R

/**
 * Posts the upload queue as one ongoing notification. It shares NOTIFICATION_ID with
 * UploadForegroundService, so each show() updates the notification the service started with.
 */
class UploadNotificationManager(context: Context) {
    private val appContext = context.applicationContext
    private val notificationManager = NotificationManagerCompat.from(appContext)

    fun show(queue: List<UploadQueueItem>) {
        val notification = build(queue)
        latest = notification
        // Posting throws when POST_NOTIFICATIONS is not granted; the uploads go on without it.
        runCatching { notificationManager.notify(NOTIFICATION_ID, notification) }
    }

    fun cancel() {
        latest = null
        notificationManager.cancel(NOTIFICATION_ID)
    }

    fun build(queue: List<UploadQueueItem>): Notification {
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Uploads", NotificationManager.IMPORTANCE_LOW)
        )
        val summary = UploadQueueSummary(
            totalFiles = queue.size,
            activeFiles = queue.count { it.isActive },
            completedFiles = queue.count { it.uploadState == UploadQueueState.COMPLETED },
            failedFiles = queue.count { it.uploadState == UploadQueueState.FAILED },
            uploadedBytes = queue.sumOf { it.uploadedBytes },
            totalBytes = queue.sumOf { it.totalBytes },
            speedBytesPerSecond = queue.sumOf { it.speedBytesPerSecond },
        )
        val size = { bytes: Long -> Formatter.formatShortFileSize(appContext, bytes) }
        return NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Uploading ${summary.activeFiles} of ${summary.totalFiles} files")
            .setContentText(
                "${size(summary.uploadedBytes)} of ${size(summary.totalBytes)} · ${size(summary.speedBytesPerSecond)}/s · " +
                    "${summary.completedFiles} done, ${summary.failedFiles} failed"
            )
            .setProgress(100, (summary.fraction * 100).toInt(), false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        const val NOTIFICATION_ID = 4107
        private const val CHANNEL_ID = "upload_queue"

        /** The last notification shown, which the service starts in the foreground with. */
        @Volatile
        var latest: Notification? = null
            private set
    }
}
