/*
 * Tests the HomeScreen dashboard over a PDF, an image and a video with distinct modification
 * times. It checks the greeting built from the profile, the file and media counts, the links to
 * the files and gallery tabs, and that searching narrows the list so the remaining row opens its
 * preview; waitUntil covers the list appearing and shrinking.
 */
package com.zallaro.ui.screens.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import com.zallaro.data.telegram.TelegramProfile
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
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val items = listOf(
        driveItem("r1", "report.pdf", "application/pdf", modifiedAtMillis = 3_000L),
        driveItem("p1", "photo.jpg", "image/jpeg", size = 2048L, modifiedAtMillis = 2_000L),
        driveItem("v1", "clip.mp4", "video/mp4", modifiedAtMillis = 1_000L),
    )

    @Test
    fun dashboardShowsTheItemsSearchesThemAndLinksToTheTabsAndThePreview() {
        val calls = mutableListOf<String>()
        compose.setContent {
            ZallaRoTheme {
                HomeScreen(
                    busy = false,
                    telegramReady = true,
                    profile = TelegramProfile(1L, "Ann", "Lee", "+100", null),
                    items = items,
                    contentPadding = PaddingValues(bottom = 96.dp),
                    onPreviewFile = { calls += "preview:$it" },
                    onOpenFiles = { calls += "files" },
                    onOpenGallery = { calls += "gallery" },
                    onOpenUpload = { calls += "upload" },
                    onOpenSettings = { calls += "settings" },
                )
            }
        }
        compose.onNodeWithText("Hello, Ann Lee").assertExists()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("report.pdf")).fetchSemanticsNodes().isNotEmpty() }
        // Three files, of which the JPEG and MP4 count as media and the PDF does not.
        compose.onNodeWithText("3 files  2 media").assertExists()

        compose.onNodeWithText("My Files").performClick()
        compose.onNodeWithText("Gallery").performClick()

        // Searching clip must drop report.pdf from the list before the row is clicked.
        compose.onNodeWithText("Search files...").performTextInput("clip")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("report.pdf")).fetchSemanticsNodes().isEmpty() }
        // The clickable node is found in the unmerged tree as a sibling of the clip.mp4 text, and
        // clicking it previews v1.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("clip.mp4")), useUnmergedTree = true).performClick()

        assertEquals(listOf("files", "gallery", "preview:v1"), calls)
    }
}
