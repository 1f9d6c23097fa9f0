/*
 * Tests DriveHomeScreen over four fixed items, three in the docs folder with distinct sizes and
 * times and one with an empty folder id, plus two folders. Callbacks append tags to calls, and
 * fileNamesShown orders the docs file names by the top edge of their first node, dropping any not
 * shown, so sort and search results are checked as laid out rather than as passed in. Icon buttons
 * are reached by their index among clickable nodes, which depends on composition order.
 */
package com.zallaro.ui.screens.drive

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import com.zallaro.domain.models.DriveFolder
import com.zallaro.domain.models.DriveFolderIds
import com.zallaro.ui.screens.driveItem
import com.zallaro.ui.theme.ZallaRoTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DriveHomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val calls = mutableListOf<String>()

    private fun show(telegramReady: Boolean = true) = compose.setContent {
        ZallaRoTheme {
            DriveHomeScreen(
                busy = false,
                telegramReady = telegramReady,
                items = listOf(
                    driveItem("a", "alpha.txt", "text/plain", size = 30L, folderId = "docs", modifiedAtMillis = 1L),
                    driveItem("b", "beta.pdf", "application/pdf", size = 10L, folderId = "docs", modifiedAtMillis = 3L),
                    driveItem("c", "gamma.png", "image/png", size = 20L, folderId = "docs", modifiedAtMillis = 2L),
                    driveItem("s", "saved.jpg", "image/jpeg", folderId = ""),
                ),
                folders = listOf(DriveFolder(DriveFolderIds.SAVED_MESSAGES, "Saved Messages"), DriveFolder("docs", "Docs")),
                uploadProgress = null,
                onPickUploadFile = { calls += "upload:$it" },
                onCreateFolder = { calls += "create:$it" },
                onPickSaveDestination = { id, name, mime -> calls += "save:$id:$name:$mime" },
                onPreviewFile = { calls += "preview:$it" },
                onTelegramSetupRequired = { calls += "telegram" },
                onOpenSettings = { calls += "settings" },
                contentPadding = PaddingValues(bottom = 96.dp),
            )
        }
    }

    private fun fileNamesShown() = listOf("alpha.txt", "beta.pdf", "gamma.png")
        .map { name -> name to compose.onAllNodesWithText(name).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top }
        .filter { it.second != null }.sortedBy { it.second }.map { it.first }

    // No screen-size qualifier with the dialog: one makes a dialog holding a text field never idle
    // under Robolectric (robolectric/robolectric#8460).
    @Test
    fun createsAFolderThroughTheNameDialog() {
        show()
        // The count comes from the two DriveFolder entries.
        compose.onNodeWithText("2 folders").assertExists()
        compose.onNodeWithText("Saved Messages").assertExists()
        compose.onAllNodes(hasClickAction())[0].performClick() // the header's "+" button
        // The name is typed with surrounding spaces, and onCreateFolder receives Trips, so the
        // dialog trims it.
        compose.onNodeWithText("Folder name").performTextInput("  Trips ")
        compose.onNodeWithText("Create").performClick()
        assertEquals(listOf("create:Trips"), calls)
        compose.onNodeWithText("Folder name").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun opensAFolderSortsAndSearchesItsFilesAndPreviewsSavesAndUploadsThere() {
        show()
        // 60 B is 30 + 10 + 20 from the docs files; the 1024-byte saved.jpg is not in this count.
        compose.onNodeWithText("3 files - 60 B").assertExists()
        compose.onNodeWithText("Docs").performClick()
        // Default order is by modification time, newest first: beta at 3, gamma at 2, alpha at 1.
        assertEquals(listOf("beta.pdf", "gamma.png", "alpha.txt"), fileNamesShown()) // Recent first
        compose.onNodeWithText("Name").performClick()
        assertEquals(listOf("alpha.txt", "beta.pdf", "gamma.png"), fileNamesShown())
        compose.onNodeWithText("Size").performClick()
        // Size puts the largest first: alpha 30, gamma 20, beta 10.
        assertEquals(listOf("alpha.txt", "gamma.png", "beta.pdf"), fileNamesShown())

        compose.onNodeWithText("gamma.png").performClick()
        // Inside the open folder, upload reports the folder id docs.
        compose.onAllNodes(hasClickAction())[1].performClick() // the header's upload button
        // The uppercase query still finds beta.pdf, so matching ignores case.
        compose.onNodeWithText("Search Docs...").performTextInput("PDF")
        assertEquals(listOf("beta.pdf"), fileNamesShown())
        compose.onNodeWithText("beta.pdf").performClick()

        assertEquals(listOf("preview:c", "upload:docs", "preview:b"), calls)
    }

    @Test
    fun uploadAsksForTelegramFirstAndTheSaveButtonPassesTheFileToSave() {
        // With Telegram not ready, the upload button calls onTelegramSetupRequired rather than
        // onPickUploadFile.
        show(telegramReady = false)
        // saved.jpg has an empty folder id yet is listed under Saved Messages.
        compose.onNodeWithText("Saved Messages").performClick()
        compose.onNodeWithText("saved.jpg").assertExists()
        compose.onAllNodes(hasClickAction())[1].performClick()
        // The save button is the last clickable node; its callback gets the item's id, name and
        // MIME type.
        compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size.let { count ->
            compose.onAllNodes(hasClickAction())[count - 1].performClick() // the row's save button
        }
        assertEquals(listOf("telegram", "save:s:saved.jpg:image/jpeg"), calls)
    }
}
