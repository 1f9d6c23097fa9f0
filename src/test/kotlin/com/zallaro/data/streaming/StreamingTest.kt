package com.zallaro.data.streaming

import android.app.Application
import android.net.Uri
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.zallaro.data.crypto.FileEncryptor
import com.zallaro.data.secure.KeystoreManager
import com.zallaro.data.secure.SecureStorage
import com.zallaro.data.secure.VaultRepository
import com.zallaro.data.telegram.TdLibClientManager
import com.zallaro.data.telegram.TdLibTelegramRepository
import com.zallaro.data.telegram.TelegramApiCredentials
import com.zallaro.data.telegram.TelegramAuthState
import com.zallaro.data.telegram.TelegramUploadRequest
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamingTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var vault: VaultRepository
    private lateinit var telegram: TdLibTelegramRepository
    private lateinit var store: StreamingChunkStore
    private lateinit var streamingCache: SmartStreamingCache

    @Before
    fun setUp() = runBlocking<Unit> {
        AndroidKeyStoreStandIn.install()
        System.setProperty("tdlib.standin.cloud", temp.newFolder("cloud").path)
        // The objects AppContainer builds.
        val secureStorage = SecureStorage(app)
        vault = VaultRepository(secureStorage, KeystoreManager())
        telegram = TdLibTelegramRepository(TdLibClientManager(app), vault, secureStorage)
        store = StreamingChunkStore(app, telegram)
        streamingCache = SmartStreamingCache(app, store)
        vault.setup("correct horse battery".toCharArray())
        telegram.submitApiCredentials(TelegramApiCredentials(12345, "0123456789abcdef"))
        awaitAuth(TelegramAuthState.NeedsPhoneNumber)
        telegram.submitPhoneNumber("+1 555 0100")
        awaitAuth(TelegramAuthState.NeedsOtpCode)
        telegram.submitOtpCode("11111")
        awaitAuth(TelegramAuthState.Ready)
    }

    private suspend fun awaitAuth(state: TelegramAuthState) =
        withTimeout(10_000) { telegram.authState.first { it == state || it is TelegramAuthState.Error } }

    /** Stores [bytes] as encrypted chunks in Saved Messages and registers its stream, as the transfer code does. */
    private fun storeFile(bytes: ByteArray, mimeType: String, chunkSize: Int = 256 * 1024): StreamingMediaSession = runBlocking {
        val key = vault.requireVaultSecretKey()
        val chunks = bytes.toList().chunked(chunkSize).mapIndexed { index, part ->
            val file = File(temp.root, "part-$index")
            val summary = file.outputStream().use { FileEncryptor(key).encrypt(part.toByteArray().inputStream(), it) }
            val uploaded = telegram.uploadEncryptedObject(TelegramUploadRequest("rec", file, "{}", index)).getOrThrow()
            StreamingChunk(index, uploaded.blobRemoteId, summary.encryptedSize, summary.encryptedSha256Hex, index.toLong() * chunkSize, part.size.toLong())
        }
        store.register(StreamingMediaSession("rec", StreamingMediaKind.Original, mimeType, "clip", bytes.size.toLong(), chunks, key))
    }

    private fun DataSource.readAll(spec: DataSpec): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        try {
            open(spec)
            while (true) {
                val read = read(buffer, 0, buffer.size)
                if (read == C.RESULT_END_OF_INPUT) break
                out.write(buffer, 0, read)
            }
        } finally {
            close()
        }
        return out.toByteArray()
    }

    private val decryptedRoot get() = File(app.cacheDir, "video_stream_cache/decrypted")
    private fun decryptedChunks() = decryptedRoot.walkTopDown().filter { it.isFile }.map { it.name }.toSet()

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun readsTheStreamFromTheStartAndFromASeekWithChunksFetchedOnDemandAndAhead() {
        val original = Random(1).nextBytes(700_000)
        val session = storeFile(original, "audio/mpeg")

        // The first bytes come from chunk 0; the next chunks and the tail are prefetched ahead.
        val head = ByteArray(10)
        EncryptedStreamingDataSource(store).run {
            open(DataSpec(session.uri))
            assertEquals(10, read(head, 0, 10))
            close()
        }
        assertArrayEquals(original.copyOf(10), head)
        waitUntil { decryptedChunks() == setOf("chunk-0.bin", "chunk-1.bin", "chunk-2.bin") }

        store.wipe()
        store.register(session)
        val dataSource = streamingCache.createDataSource()
        assertArrayEquals(original.copyOfRange(600_000, original.size), dataSource.readAll(DataSpec.Builder().setUri(session.uri).setPosition(600_000).build()))
        assertArrayEquals(original, dataSource.readAll(DataSpec(session.uri)))
    }

    @Test
    fun anExoPlayerOnTheStreamingCachePlaysAStoredVideoToItsEnd() {
        val clip = File(temp.root, "clip.mp4")
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=10",
            "-c:v", "mpeg4", clip.path,
        ).inheritIO().start()
        assertEquals(0, ffmpeg.waitFor())
        val session = storeFile(clip.readBytes(), "video/mp4")

        // Robolectric has no video decoder; a pass-through one stands in for the device's.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp4v").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/mp4v-es", 64, 64))
                .setProfileLevels(arrayOf()).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build(),
        ).build())
        ShadowMediaCodec.addDecoder("test.mp4v", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
        val player = ExoPlayer.Builder(app).setMediaSourceFactory(DefaultMediaSourceFactory(streamingCache)).build()
        player.setMediaItem(MediaItem.fromUri(session.uri))
        player.prepare()
        player.play()
        val end = System.currentTimeMillis() + 20_000
        while (player.playbackState != Player.STATE_ENDED && player.playerError == null) {
            check(System.currentTimeMillis() < end) { "player state ${player.playbackState}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        assertEquals(null, player.playerError)
        // Every one of the clip's 10 frames came through the stream to the decoder.
        assertEquals(10, player.videoDecoderCounters!!.queuedInputBufferCount)
        assertEquals(1000L, player.duration)
        player.release()
    }

    @Test
    fun lowMemoryEmptiesTheDecryptedChunkCache() {
        val original = Random(2).nextBytes(300_000)
        val session = storeFile(original, "audio/mpeg")
        assertArrayEquals(original, EncryptedStreamingDataSource(store).readAll(DataSpec(session.uri)))
        waitUntil { decryptedChunks().size == 2 }

        app.onLowMemory()
        waitUntil { decryptedChunks().isEmpty() }
        assertArrayEquals(original, EncryptedStreamingDataSource(store).readAll(DataSpec(session.uri)))
    }

    @Test
    fun clearEmptiesThePlayerCacheAndWipeTheChunkStore() {
        val original = Random(3).nextBytes(300_000)
        val session = storeFile(original, "audio/mpeg")
        assertArrayEquals(original, streamingCache.createDataSource().readAll(DataSpec(session.uri)))
        val exoCache = File(app.cacheDir, "exo_stream_cache")
        fun cachedSpans() = exoCache.walkTopDown().count { it.name.endsWith(".exo") }
        assertTrue(cachedSpans() > 0)

        streamingCache.clear()
        store.wipe()
        assertEquals(0, cachedSpans())
        assertTrue(decryptedChunks().isEmpty())
        assertThrows(java.io.IOException::class.java) { EncryptedStreamingDataSource(store).open(DataSpec(session.uri)) }
    }

    @Test
    fun aChunkThatFailsAuthenticationIsNotServedAndReadsPastTheEndEndTheStream() {
        val original = Random(4).nextBytes(300_000)
        val session = storeFile(original, "audio/mpeg")
        val stored = File(System.getProperty("tdlib.standin.cloud")).walkTopDown()
            .filter { it.isFile && it.name.endsWith(".document") }.sortedBy { it.nameWithoutExtension.toLong() }.toList()
        stored.last().let { it.writeBytes(it.readBytes().also { bytes -> bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte() }) }

        val dataSource = EncryptedStreamingDataSource(store)
        dataSource.open(DataSpec.Builder().setUri(session.uri).setPosition(270_000).build())
        assertThrows(SecurityException::class.java) { dataSource.read(ByteArray(100), 0, 100) }
        assertTrue("chunk-1.bin" !in decryptedChunks())

        assertEquals(0L, dataSource.open(DataSpec.Builder().setUri(session.uri).setPosition(300_000).build()))
        assertEquals(C.RESULT_END_OF_INPUT, dataSource.read(ByteArray(100), 0, 100))
        assertEquals(-1, runBlocking { store.read(session, 300_000, ByteArray(100), 0, 100) })
    }
}
