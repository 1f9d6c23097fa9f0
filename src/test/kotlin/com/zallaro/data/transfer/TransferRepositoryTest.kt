/*
 * Tests TransferRepository end to end under Robolectric. Each test builds a fresh TransferFixture
 * whose Telegram backend keeps Saved Messages as files in a temporary cloud folder, and whose
 * picked documents are served from a docs folder. Most tests set up the vault, sign in and upload
 * through encryptAndUpload first, since listing, previews, saving, deleting and wiping all act on
 * what an upload stored. Results are checked through the repository's listings, the manifests and
 * pinned index on Telegram, and the raw cloud and docs files, which the tamper test edits
 * directly.
 */
package com.zallaro.data.transfer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.zallaro.domain.models.DriveFileMetadata
import com.zallaro.domain.models.DriveFolder
import com.zallaro.domain.models.DriveItem
import com.zallaro.domain.models.DriveItemStatus
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Native graphics mode gives real bitmap encoding and decoding, which the image test needs to
 * compress a PNG and read its thumbnail's width back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransferRepositoryTest {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var f: TransferFixture
    private val repo get() = f.transfer

    @Before
    fun setUp() {
        f = TransferFixture(temp.newFolder("cloud"), temp.newFolder("docs"))
    }

    /**
     * Uploads a 6,000-byte random document to the root (empty folder id) and returns its bytes
     * with the one cached item of that name. The assertion shows the result's message on failure,
     * and single fails unless exactly one cached item has the name.
     */
    private fun uploadSmallFile(name: String = "notes.txt"): Pair<ByteArray, DriveItem> = runBlocking {
        // The fixed seed makes every call produce the same bytes, so two calls upload identical
        // content under different names and must still give two distinct ids.
        val bytes = Random(7).nextBytes(6_000)
        val result = repo.encryptAndUpload(uri = f.document(name, "text/plain", bytes), folderId = "")
        assertTrue(result.message, result.ok)
        bytes to repo.listCachedDriveItems().single { it.metadata.originalFilename == name }
    }

    @Test
    fun createsFoldersAndListsSavedMessagesFirst() = runBlocking {
        f.setUpVault()
        // Outer spaces are trimmed and inner runs collapse, giving the name "My docs"; the id is
        // the lowercased, hyphen-joined "folder:my-docs".
        val docs = repo.createDriveFolder("  My   docs ")
        assertEquals(DriveFolder("folder:my-docs", "My docs"), docs)
        assertEquals(docs, repo.createDriveFolder("MY DOCS"))
        assertTrue(runCatching { repo.createDriveFolder("   ") }.exceptionOrNull() is IllegalArgumentException)
        // A hand-built item filed under a folder never created here, so its folder's name must
        // come from the id alone: "folder:travel-2024" lists as "Travel 2024".
        val item = DriveItem("x", DriveFileMetadata("a", "text/plain", 1, 1, 1, "", "folder:travel-2024"), 1, DriveItemStatus.Uploaded, null, null, 1)
        assertEquals(
            listOf("Saved Messages", "My docs", "Travel 2024"),
            repo.listDriveFolders(listOf(item)).map { it.name },
        )
    }

    @Test
    fun uploadsPickedDocumentInChunksWithProgressManifestAndPinnedIndex() = runBlocking {
        f.setUpVault()
        f.signIn()
        // 9 MiB of data; the two chunks expected below mean one chunk holds at least 4.5 MiB and
        // less than 9 MiB.
        val bytes = Random(1).nextBytes(9 * 1024 * 1024)
        val progress = CopyOnWriteArrayList<TransferProgress>()
        val result = repo.encryptAndUpload(
            uri = f.document("big.bin", "application/octet-stream", bytes),
            folderId = "folder:my-docs",
            onProgress = { progress += it },
        )
        assertTrue(result.message, result.ok)
        val item = repo.listCachedDriveItems().single()
        assertEquals(2, item.chunkCount)
        assertEquals(sha256(bytes), item.metadata.contentSha256Hex)
        assertEquals("folder:my-docs", item.metadata.folderId)
        // distinct keeps each stage once, in order of first report, so this checks the order the
        // four stages begin in, not how often each is reported.
        assertEquals(
            listOf(TransferStage.Preparing, TransferStage.Encrypting, TransferStage.Uploading, TransferStage.Finalizing),
            progress.map { it.stage }.distinct(),
        )
        assertEquals(1f, progress.last().fraction)
        assertEquals(1, f.telegram.listEncryptedManifests().getOrThrow().size)
        // The pinned index is stored by a refresh after the upload, so it is polled for rather
        // than read once.
        assertTrue(f.awaitPinnedIndex().encryptedIndexJson.contains("telenav-encrypted-master-index"))
    }

    @Test
    fun imageGetsThumbnailAndPreviewsFromLocalOriginalThenDecryptedCache() = runBlocking {
        f.setUpVault()
        f.signIn()
        val png = ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }.toByteArray()
        val uri = f.document("red.png", "image/png", png)
        assertTrue(repo.encryptAndUpload(uri = uri, folderId = "").ok)
        // forceRemote reads the item back from Telegram, so the preview fields checked are the
        // uploaded ones, not only the cached copy.
        val item = repo.listDriveItems(forceRemote = true).single()
        assertEquals("image/jpeg", item.metadata.previewMimeType)
        val thumbnail = Base64.getDecoder().decode(item.metadata.previewBytesBase64)
        assertEquals(64, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.size).width)

        val local = repo.preparePreviewFile(item.id)
        assertEquals(TransferPlaybackSource.LocalOriginal, local.playbackSource)
        assertEquals(uri, local.streamUri)

        // The hash check the first preview started in the background would clear a stale mark set before it ends.
        delay(1_000)
        // Once the original is marked stale, the next preview is decrypted from Telegram into the
        // cache, and its bytes must equal the PNG exactly.
        repo.markLocalOriginalStale(item.id)
        val cached = repo.preparePreviewFile(item.id)
        assertEquals(TransferPlaybackSource.CachedDecrypted, cached.playbackSource)
        assertArrayEquals(png, cached.file.readBytes())
    }

    @Test
    fun videoGetsThumbnailAndPlaybackProxyAndStreamsFromTelegram() = runBlocking {
        f.setUpVault()
        f.signIn()
        val clip = File(temp.root, "clip.mp4")
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=10",
            "-c:v", "mpeg4", clip.path,
        ).inheritIO().start()
        assertEquals(0, ffmpeg.waitFor())
        val uri = f.document("clip.mp4", "video/mp4", clip.readBytes())
        // Registers one 64 by 64 frame for this URI at 250,000 microseconds with Robolectric's
        // retriever, so the video thumbnail step has a frame to read.
        ShadowMediaMetadataRetriever.addFrame(f.app, uri, 250_000L, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))

        assertTrue(repo.encryptAndUpload(uri = uri, folderId = "").ok)
        val item = repo.listDriveItems(forceRemote = true).single()
        assertEquals("image/jpeg", item.metadata.previewMimeType)

        // With the original marked stale, the video preview is served as a stream from the
        // encrypted copy on Telegram, through a proxy URI.
        repo.markLocalOriginalStale(item.id)
        val preview = repo.preparePreviewFile(item.id)
        assertTrue(preview.canStream)
        assertEquals(TransferPlaybackSource.CloudEncrypted, preview.playbackSource)
        assertNotNull(preview.proxyStreamUri)
    }

    @Test
    fun listsFromCacheAndTelegramAndOnASecondInstallWithTheSameKey() = runBlocking {
        f.setUpVault()
        f.signIn()
        val ids = setOf(uploadSmallFile().second.id, uploadSmallFile("second.txt").second.id)
        assertEquals(ids, repo.listCachedDriveItems().map { it.id }.toSet())
        assertEquals(1, repo.listDriveItems(maxManifests = 1).size)
        assertEquals(ids, repo.listDriveItems(forceRemote = true).map { it.id }.toSet())
        // Lets the refresh after the uploads store the pinned index before the first install's
        // local data is wiped.
        f.awaitPinnedIndex()

        // A second install: the vault key comes back from the recovery kit; the Telegram account is the same.
        val kit = f.vault.exportRecoveryKit("recovery password".toCharArray())
        // Temporary transfer data, the vault and TDLib's local database all go, so the second
        // fixture has no local state beyond what the kit restores.
        repo.wipeTemporaryTransferData()
        f.vault.wipeVault()
        f.app.getDir("tdlib_database", Context.MODE_PRIVATE).deleteRecursively()
        // Shares the cloud folder, and so the account's messages, with the first fixture; it has
        // its own docs folder.
        val second = TransferFixture(f.cloud, temp.newFolder("docs2"), withContainer = false)
        second.vault.importRecoveryKit(kit, "recovery password".toCharArray(), TransferFixture.PASSWORD.toCharArray())
        second.signIn()
        assertTrue(second.transfer.listCachedDriveItems().isEmpty())
        assertEquals(ids, second.transfer.listDriveItems().map { it.id }.toSet())
    }

    @Test
    fun savesDecryptedCopiesToAUriAndToThePublicFolder() = runBlocking {
        f.setUpVault()
        f.signIn()
        val (bytes, item) = uploadSmallFile()
        val destination = f.document("copy.txt", "text/plain", ByteArray(0))
        assertTrue(repo.saveDecryptedCopy(item.id, destination).ok)
        assertArrayEquals(bytes, f.files().getValue(destination.toString()).readBytes())

        val result = repo.saveDecryptedCopyToAppFolder(item.id)
        assertEquals("Saved to Download/TeleNav.", result.message)
        val exported = f.files().entries.single { it.key.startsWith("content://media/") }.value
        assertArrayEquals(bytes, exported.readBytes())
    }

    @Test
    fun deletesRemoteObjectsAndIndexEntries() = runBlocking {
        f.setUpVault()
        f.signIn()
        val (_, item) = uploadSmallFile()
        f.awaitPinnedIndex()
        // The blank id is skipped rather than counted: the message reports one file.
        val result = repo.deleteDriveItems(listOf(item.id, " "))
        assertEquals("Deleted 1 file from Telegram.", result.message)
        assertTrue(repo.listCachedDriveItems().isEmpty())
        assertTrue(f.telegram.listEncryptedManifests().getOrThrow().isEmpty())
        assertTrue(repo.listDriveItems(forceRemote = true).isEmpty())
    }

    @Test
    fun wipesTemporaryTransferDataAndPurgesTheLegacyIndex() = runBlocking {
        f.setUpVault()
        f.signIn()
        uploadSmallFile()
        val app = f.app
        // One file in each of four cache subfolders, plus a legacy index preference and legacy
        // blob and decrypted files, planted so clearAllCache has something to remove.
        val temporary = listOf("previews", "telegram_downloads", "image_hd_cache", "video_derivatives")
            .map { File(app.cacheDir, "$it/x").apply { parentFile!!.mkdirs(); writeText("x") } }
        app.getSharedPreferences("encrypted_drive_index", Context.MODE_PRIVATE).edit().putString("k", "v").commit()
        val legacy = listOf(File(app.filesDir, "encrypted_blobs/b"), File(app.cacheDir, "decrypted/d"))
            .onEach { it.parentFile!!.mkdirs(); it.writeText("x") }

        f.container!!.clearAllCache()
        assertTrue(app.getSharedPreferences("encrypted_drive_index", Context.MODE_PRIVATE).all.isEmpty())
        assertTrue(legacy.none { it.exists() })
        assertTrue(temporary.none { it.exists() })
        assertTrue(repo.listCachedDriveItems().isEmpty())
    }

    @Test
    fun tamperedChunkOrManifestFailsAuthenticationAndMissingRecordsFail() = runBlocking {
        f.setUpVault()
        f.signIn()
        val (_, item) = uploadSmallFile()

        // The chunk is the one cloud document starting with the ASCII bytes "STDF"; single
        // requires the 6,000-byte upload to have made exactly one.
        val chunk = f.cloudDocuments().single { it.readBytes().copyOf(4).decodeToString() == "STDF" }
        // Adds 1 to the last byte, wrapping through toByte so 127 becomes -128; the ciphertext
        // then no longer authenticates.
        chunk.writeBytes(chunk.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        val copy = repo.saveDecryptedCopy(item.id, f.document("copy.txt", "text/plain", ByteArray(0)))
        assertFalse(copy.ok)
        assertEquals("Encrypted file authentication failed.", copy.message)

        val manifestFile = f.cloudDocuments().single { it.readText().contains("telenav-encrypted-manifest") }
        val manifest = JSONObject(manifestFile.readText())
        val metadata = manifest.getJSONObject("metadata")
        // The metadata ciphertext is base64, so it is decoded, its first byte bumped and encoded
        // back before the manifest is rewritten.
        val ciphertext = Base64.getDecoder().decode(metadata.getString("ciphertext")).also { it[0] = (it[0] + 1).toByte() }
        metadata.put("ciphertext", Base64.getEncoder().encodeToString(ciphertext))
        manifestFile.writeText(manifest.toString())
        // The listing drops a manifest that fails authentication instead of throwing; with the
        // only manifest tampered, nothing is listed.
        assertTrue(repo.listDriveItems(maxManifests = 10).isEmpty())

        // An unknown id gives a failed result with this exact message, and deleting it is reported
        // as a failure as well.
        val missing = repo.saveDecryptedCopy("missing", f.document("none.txt", "text/plain", ByteArray(0)))
        assertEquals(TransferResult(false, "Drive item was not found in Telegram Saved Messages."), missing)
        assertFalse(repo.deleteDriveItems(listOf("missing")).ok)
    }
}
