/*
 * Renders UploadScreen with two folders and a queue holding one upload in each of four states, and
 * records each callback as a string. The test checks that picking files targets the currently
 * chosen folder. It also checks that the summary line adds up the whole queue and that each row
 * offers the controls its state allows.
 */
package com.zallaro.ui.screens.upload

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zallaro.data.transfer.upload.UploadQueueItem
import com.zallaro.data.transfer.upload.UploadQueueState
import com.zallaro.domain.models.DriveFolder
import com.zallaro.domain.models.DriveFolderIds
import com.zallaro.ui.theme.ZallaRoTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h2000dp")
class UploadScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Builds a queue item of 2048 bytes in 1024-byte chunks in the docs folder; only the id,
     * state, update time and uploaded bytes vary.
     */
    private fun queued(id: String, state: UploadQueueState, updatedAt: Long, uploaded: Long = 0L) = UploadQueueItem(
        uploadId = id, sourceUri = "content://picked/$id", folderId = "docs", fileName = "$id.bin",
        mimeType = "application/octet-stream", fileSize = 2048L, chunkSize = 1024L, uploadState = state,
        uploadedBytes = uploaded, createdAt = 0L, updatedAt = updatedAt,
    )

    @Test
    fun picksFilesIntoTheChosenFolderAndControlsEachUploadByItsState() {
        val calls = mutableListOf<String>()
        compose.setContent {
            ZallaRoTheme {
                UploadScreen(
                    busy = false,
                    telegramReady = true,
                    folders = listOf(DriveFolder(DriveFolderIds.SAVED_MESSAGES, "Saved Messages"), DriveFolder("docs", "Docs")),
                    uploadProgress = null,
                    uploadQueue = listOf(
                        queued("running", UploadQueueState.UPLOADING, updatedAt = 4L, uploaded = 1024L),
                        queued("paused", UploadQueueState.PAUSED, updatedAt = 3L),
                        queued("failed", UploadQueueState.FAILED, updatedAt = 2L),
                        queued("done", UploadQueueState.COMPLETED, updatedAt = 1L, uploaded = 2048L),
                    ),
                    contentPadding = PaddingValues(),
                    onPickUploadFile = { calls += "pick:$it" },
                    onPauseUpload = { calls += "pause:$it" },
                    onResumeUpload = { calls += "resume:$it" },
                    onRetryUpload = { calls += "retry:$it" },
                    onCancelUpload = { calls += "cancel:$it" },
                )
            }
        }
        // This first pick goes to Saved Messages, the first folder listed, because Docs has not
        // been chosen yet.
        compose.onNodeWithText("Choose files").performClick()
        compose.onNodeWithText("Docs").performClick()
        compose.onNodeWithText("Choose files").performClick()
        // Worked from the queue: 4 × 2048 = 8192 bytes is 8.0 KB, and 1024 + 2048 = 3072 uploaded
        // bytes is 3.0 KB. The completed item counts as done, the uploading one as active and the
        // failed one as failed; the paused one is in none of these counts.
        compose.onNodeWithText("1 of 4 done - 1 active - 1 failed - 3.0 KB of 8.0 KB").assertExists()
        compose.onNodeWithText("Uploading - 1.0 KB of 2.0 KB").assertExists()

        // Each state offers its own control: uploading shows Pause, paused shows Resume and failed
        // shows Retry. Each must be a single node, because onNodeWithText needs exactly one match.
        compose.onNodeWithText("Pause").performClick()
        compose.onNodeWithText("Resume").performClick()
        compose.onNodeWithText("Retry").performClick()
        compose.onAllNodesWithText("Cancel").assertCountEquals(3) // none for the completed upload
        // The first Cancel node belongs to the running upload, as the expected cancel:running
        // shows.
        compose.onAllNodesWithText("Cancel")[0].performClick()

        assertEquals(
            listOf("pick:${DriveFolderIds.SAVED_MESSAGES}", "pick:docs", "pause:running", "resume:paused", "retry:failed", "cancel:running"),
            calls,
        )
    }
}
