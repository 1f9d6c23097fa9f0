/*
 * Drives FilePreviewScreen under Robolectric and records each callback the screen fires as a
 * string in calls, so each test can check both what is shown and which callbacks ran, in order.
 * show composes the screen with a fixed title, MIME types and file info, and each test varies only
 * the preview and the thumbnail. file writes the bytes that a preview points at into the app's
 * cache directory. The tests cover a null preview that is still loading, a decoded image, and a
 * local video that fails to play.
 */
package com.zallaro.ui.screens.preview

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zallaro.data.secure.KeystoreManager
import com.zallaro.data.secure.SecureStorage
import com.zallaro.data.secure.VaultRepository
import com.zallaro.data.streaming.SmartStreamingCache
import com.zallaro.data.streaming.StreamingChunkStore
import com.zallaro.data.telegram.TdLibClientManager
import com.zallaro.data.telegram.TdLibTelegramRepository
import com.zallaro.data.transfer.TransferPlaybackSource
import com.zallaro.data.transfer.TransferPreview
import com.zallaro.ui.screens.PNG_1X1_BASE64
import com.zallaro.ui.theme.ZallaRoTheme
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FilePreviewScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit makes a new instance of the test class for each test, so each test starts with an
     * empty list. The assertions compare the list as a whole, so an extra or reordered callback
     * fails them.
     */
    private val calls = mutableListOf<String>()

    /** Built as AppContainer builds it. */
    private val streamingCache by lazy {
        // This is read inside the composition set up by show, so the lazy chain of storage, TDLib
        // repository and chunk store is built at first composition and reused by later
        // recompositions in the same test.
        val secureStorage = SecureStorage(context)
        val telegram = TdLibTelegramRepository(TdLibClientManager(context), VaultRepository(secureStorage, KeystoreManager()), secureStorage)
        SmartStreamingCache(context, StreamingChunkStore(context, telegram))
    }

    private fun show(preview: TransferPreview?, thumbnailBytesBase64: String = "") = compose.setContent {
        ZallaRoTheme {
            FilePreviewScreen(
                preview = preview,
                streamingDataSourceFactory = streamingCache,
                streamingCache = streamingCache,
                title = "clip.mp4",
                fallbackMimeType = "video/mp4",
                thumbnailMimeType = "image/png",
                thumbnailBytesBase64 = thumbnailBytesBase64,
                info = PreviewInfo("vid", "clip.mp4", "video/mp4", 2048L, 2104L, 0L, 0L, 3),
                onSaveLocal = { calls += "save" },
                onPlaybackError = { calls += "error:$it" },
                onClose = { calls += "close" },
            )
        }
    }

    private fun file(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun showsTheThumbnailAndFileInfoWhileLoadingAndSavesAndCloses() {
        // With a null preview the screen is still loading, so the image found next is the base64
        // thumbnail, described by the title.
        show(preview = null, thumbnailBytesBase64 = PNG_1X1_BASE64)
        compose.onNodeWithContentDescription("clip.mp4").assertExists()
        // Worked from the PreviewInfo above: 2048 bytes shows as 2.0 KB, and 2104 bytes shows as
        // 2.1 KB (2104 / 1024 ≈ 2.05, one decimal). The final 3 becomes the chunk count.
        compose.onNodeWithText("video/mp4 - 2.0 KB (2.1 KB encrypted, 3 chunks)").assertExists()
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Close").performClick()
        assertEquals(listOf("save", "close"), calls)
    }

    @Test
    fun opensAnImageFromItsDecryptedFile() {
        val png = file("sunset.png", Base64.decode(PNG_1X1_BASE64, Base64.DEFAULT))
        show(TransferPreview(recordId = "img", file = png, mimeType = "image/png", displayName = "sunset.png"))
        // The decoded image is described by the preview's display name; the test fails by timeout
        // if no such node appears within 5 seconds.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("sunset.png")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aLocalOriginalThatWillNotPlayIsReported() {
        // 4096 bytes all set to 7 form no valid MP4 structure, so the player has to fail on this
        // local file.
        val broken = file("broken.mp4", ByteArray(4096) { 7 })
        show(
            TransferPreview(
                recordId = "vid", file = broken, mimeType = "video/mp4", displayName = "clip.mp4",
                streamUri = Uri.fromFile(broken), playbackSource = TransferPlaybackSource.LocalOriginal,
            ),
        )
        // The player's own thread waits on the device clock, which Robolectric moves only on request.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); calls.isNotEmpty() }
        // onPlaybackError receives the preview's recordId, and by the end of the wait the failure
        // has been reported exactly once.
        assertEquals(listOf("error:vid"), calls)
    }
}
