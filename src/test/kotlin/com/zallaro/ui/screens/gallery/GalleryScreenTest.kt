/*
 * Tests GalleryScreen with a JPEG and an MP4 that carry inline previews and a PDF that does not.
 * Only the image and video count as media; each is shown as a thumbnail described by its file name
 * and passed to onWarmPreview, and waitUntil gives that work up to five seconds. The test then
 * walks the filter chips, refresh, upload, preview and a long-press selection ended by a confirmed
 * delete, checking the order of calls at the end.
 */
package com.zallaro.ui.screens.gallery

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.zallaro.domain.models.DriveFolderIds
import com.zallaro.ui.screens.PNG_1X1_BASE64
import com.zallaro.ui.screens.driveItem
import com.zallaro.ui.theme.ZallaRoTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h2000dp")
class GalleryScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun filtersMediaShowsInlineThumbnailsPreviewsWarmsAndDeletesTheSelection() {
        val calls = mutableListOf<String>()
        // A set, so warming an item more than once does not change the comparison.
        val warmed = mutableSetOf<String>()
        compose.setContent {
            ZallaRoTheme {
                GalleryScreen(
                    busy = false,
                    telegramReady = true,
                    panelRefreshing = false,
                    driveItems = listOf(
                        driveItem("img", "sunset.jpg", "image/jpeg", previewBytesBase64 = PNG_1X1_BASE64),
                        driveItem("vid", "clip.mp4", "video/mp4", previewBytesBase64 = PNG_1X1_BASE64),
                        driveItem("doc", "notes.pdf", "application/pdf"),
                    ),
                    previewCache = emptyMap(),
                    contentPadding = PaddingValues(),
                    onPickUploadFile = { calls += "upload:$it" },
                    onRefresh = { calls += "refresh" },
                    onRequestPreview = { calls += "preview:$it" },
                    onDelete = { calls += "delete:$it" },
                    onWarmPreview = { warmed += it },
                )
            }
        }
        compose.onNodeWithText("2 photos and videos").assertExists()
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("clip.mp4")).fetchSemanticsNodes().isNotEmpty() }
        // The PDF is never warmed.
        compose.waitUntil(5_000) { warmed == setOf("img", "vid") }

        // Photos counts only the JPEG, and choosing it hides the video thumbnail.
        compose.onNodeWithText("Photos (1)").performClick()
        compose.onNodeWithContentDescription("clip.mp4").assertDoesNotExist()
        compose.onNodeWithText("All (2)").performClick()
        compose.onNodeWithText("Refresh").performClick()
        // Upload from the gallery targets the Saved Messages folder.
        compose.onNodeWithText("Upload").performClick()
        compose.onNodeWithContentDescription("sunset.jpg").performClick()

        // Back on All, the video thumbnail has to appear again before it can be long-pressed.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("clip.mp4")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("clip.mp4").performTouchInput { longClick() }
        compose.onNodeWithText("1 selected").assertExists()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete 1 item?").assertExists()
        // Once the confirmation opens there are two Delete nodes, and index 1 is the confirming
        // one; onDelete gets the selected ids as a list, recorded as [vid].
        compose.onAllNodesWithText("Delete")[1].performClick()

        assertEquals(
            listOf("refresh", "upload:${DriveFolderIds.SAVED_MESSAGES}", "preview:img", "delete:[vid]"),
            calls,
        )
        // The header shows the count again once the selection is gone.
        compose.onNodeWithText("2 photos and videos").assertExists() // selection cleared
    }
}
