/*
 * Drives encrypted media streaming end to end. A file is uploaded through TransferRepository and
 * opened with preparePreviewFile. Its stream uri is then read back through
 * EncryptedStreamingDataSource, through SmartStreamingCache's data source or through ExoPlayer.
 * StreamingChunkStore holds the registered sessions, the prefetch jobs and the decrypted chunk
 * files under video_stream_cache/decrypted in the cache dir, and the tests inspect all of these
 * directly. Several tests wait for prefetch to settle before wiping, trimming or tampering, so
 * that no running prefetch can race the step that follows.
 */
package com.zallaro.data.streaming

import android.app.Application
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.zallaro.data.transfer.TransferFixture
import com.zallaro.data.transfer.TransferPreview
import com.zallaro.data.transfer.TransferRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamingTest {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var f: TransferFixture
    private lateinit var store: StreamingChunkStore
    private lateinit var streamingCache: SmartStreamingCache
    private lateinit var transfer: TransferRepository
    private val app get() = f.app

    @Before
    fun setUp() {
        f = TransferFixture(temp.newFolder("cloud"), temp.newFolder("docs"), withContainer = false)
        // The streaming and transfer objects as AppContainer builds them.
        store = StreamingChunkStore(app, f.telegram)
        streamingCache = SmartStreamingCache(app, store)
        transfer = TransferRepository(app, f.vault, f.secureStorage, f.telegram, store)
        f.setUpVault()
        f.signIn()
    }

    /** Uploads a picked file through the transfer code and opens it as the preview does. */
    private fun storeAndPreview(name: String, mimeType: String, bytes: ByteArray): TransferPreview = runBlocking {
        // Uploads the bytes as a picked document, and the preview then opens the cached drive
        // item. single() fails if more than one item is cached, so each test stores one file
        // through this helper.
        val result = transfer.encryptAndUpload(uri = f.document(name, mimeType, bytes), folderId = "")
        assertTrue(result.message, result.ok)
        transfer.preparePreviewFile(transfer.listCachedDriveItems().single().id, allowLocalOriginal = false)
    }

    /** A stored audio file of 5 MiB, in chunks of 2 MiB. */
    private fun storeAudio(): Pair<ByteArray, StreamingMediaSession> {
        // The seeded Random gives the same 5,242,880 bytes on every run; with 2 MiB chunks that
        // makes chunks of 2, 2 and 1 MiB.
        val original = Random(1).nextBytes(5 * 1024 * 1024)
        val preview = storeAndPreview("song.mp3", "audio/mpeg", original)
        // The preview must yield a stream uri and the store a session for it; either !! fails the
        // test otherwise.
        return original to store.sessionFor(preview.streamUri!!)!!
    }

    /**
     * Reads in 64 KiB steps until C.RESULT_END_OF_INPUT. close runs in finally, so the source is
     * released even when open or read throws.
     */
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

    /**
     * Polls every 20 ms and fails with "timed out" after 10 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Waits until every chunk is decrypted in the cache and no prefetch is running. */
    private fun settle(session: StreamingMediaSession) =
        waitUntil { decryptedChunks() == session.chunks.map { "chunk-${it.index}.bin" }.toSet() && store.prefetchJobs.isEmpty() }

    @Test
    fun readsTheStreamFromTheStartAndFromASeekWithChunksFetchedOnDemandAndAhead() {
        val (original, session) = storeAudio()
        // This is byte 4,542,880, past the 4,194,304 start of the last chunk, so the seek lands in
        // chunk 2.
        val seek = original.size - 700_000

        // Reading the first bytes fetches chunk 0; the following chunks and the tail are prefetched ahead.
        val head = ByteArray(10)
        EncryptedStreamingDataSource(store).run {
            open(DataSpec(session.uri))
            // A 10-byte read returns all 10 bytes from chunk 0.
            assertEquals(10, read(head, 0, 10))
            close()
        }
        assertArrayEquals(original.copyOf(10), head)
        // Waiting here keeps the prefetch from still writing chunks while store.wipe removes them.
        settle(session)

        // After a wipe the preview registers the stream again and chunks come back on demand.
        store.wipe()
        runBlocking { transfer.preparePreviewFile(session.recordId, allowLocalOriginal = false) }
        val dataSource = streamingCache.createDataSource()
        // The seeked read must return exactly the last 700,000 bytes and a read from 0 the whole
        // file. Both are served after the wipe.
        assertArrayEquals(original.copyOfRange(seek, original.size), dataSource.readAll(DataSpec.Builder().setUri(session.uri).setPosition(seek.toLong()).build()))
        assertArrayEquals(original, dataSource.readAll(DataSpec(session.uri)))
    }

    @Test
    fun anExoPlayerOnTheStreamingCachePlaysAStoredVideoToItsEnd() {
        val clip = File(temp.root, "clip.mp4")
        // Needs an ffmpeg binary on the path. It writes a one-second, 64x64, 10 frames-a-second
        // MPEG-4 test pattern, and a nonzero exit fails the test.
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=10",
            "-c:v", "mpeg4", clip.path,
        ).inheritIO().start()
        assertEquals(0, ffmpeg.waitFor())
        val preview = storeAndPreview("clip.mp4", "video/mp4", clip.readBytes())

        // Robolectric has no video decoder; a pass-through one stands in for the device's.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp4v").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/mp4v-es", 64, 64))
                .setProfileLevels(arrayOf()).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build(),
        ).build())
        // The codec config copies each input buffer straight to output, with 64 KiB buffers each
        // way.
        ShadowMediaCodec.addDecoder("test.mp4v", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
        // Both renditions (the proxy is made at 24 frames a second), played the way the preview screen plays them.
        for ((uri, frames) in listOf(preview.streamUri!! to 10, preview.proxyStreamUri!! to 24)) {
            val player = ExoPlayer.Builder(app).build()
            // The player loads through SmartStreamingCache, which serves as its data source
            // factory.
            player.setMediaSource(ProgressiveMediaSource.Factory(streamingCache).createMediaSource(MediaItem.fromUri(uri)))
            player.prepare()
            player.play()
            val end = System.currentTimeMillis() + 20_000
            // Robolectric's main looper advances only when idled. Each pass therefore idles it 10
            // ms and sleeps 5 ms for the loading threads. The loop ends on completion or on an
            // error, or fails after 20 seconds naming the last playback state.
            while (player.playbackState != Player.STATE_ENDED && player.playerError == null) {
                check(System.currentTimeMillis() < end) { "player state ${player.playbackState}" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(5)
            }
            assertEquals(null, player.playerError)
            // Every frame came through the stream to the decoder.
            assertEquals(frames, player.videoDecoderCounters!!.queuedInputBufferCount)
            // Both renditions report 1000 ms, the one-second length of the clip.
            assertEquals(1000L, player.duration)
            player.release()
        }
    }

    @Test
    fun lowMemoryEmptiesTheDecryptedChunkCache() {
        val (original, session) = storeAudio()
        assertArrayEquals(original, EncryptedStreamingDataSource(store).readAll(DataSpec(session.uri)))
        settle(session)

        // The application's onLowMemory starts the trim of the decrypted chunks.
        app.onLowMemory()
        waitUntil { decryptedChunks().isEmpty() }
        // The trim runs on its own thread and may still be removing folders once the chunks are gone.
        Thread.sleep(1000)
        // The read after the trim still returns the whole file, so trimmed chunks are fetched and
        // decrypted again.
        assertArrayEquals(original, EncryptedStreamingDataSource(store).readAll(DataSpec(session.uri)))
    }

    @Test
    fun clearAndTheTransferWipeEmptyThePlayerCacheAndTheChunkStore() {
        val (original, session) = storeAudio()
        assertArrayEquals(original, streamingCache.createDataSource().readAll(DataSpec(session.uri)))
        val exoCache = File(app.cacheDir, "exo_stream_cache")
        // Counts the span files that ExoPlayer's cache writes under exo_stream_cache.
        fun cachedSpans() = exoCache.walkTopDown().count { it.name.endsWith(".exo") }
        assertTrue(cachedSpans() > 0)
        settle(session)

        // What clear-cache and factory reset do.
        transfer.wipeTemporaryTransferData()
        streamingCache.clear()
        assertEquals(0, cachedSpans())
        assertTrue(decryptedChunks().isEmpty())
        // After both steps the stream is no longer served: opening its uri throws IOException.
        assertThrows(IOException::class.java) { streamingCache.createDataSource().open(DataSpec(session.uri)) }
    }

    @Test
    fun aChunkThatFailsAuthenticationIsNotServedAndReadsPastTheEndEndTheStream() {
        val (original, session) = storeAudio()
        // Once the preview's prefetch has settled, the cache is emptied and the last chunk tampered with.
        settle(session)
        // Wiping and then registering the same session again empties the decrypted chunks without
        // a new preview. The last chunk must therefore be fetched again from the altered cloud
        // file.
        store.wipe()
        store.register(session)
        val last = session.chunks.last()
        // A chunk's cloud file is named after the part of its remote id that follows the first
        // colon. Its last byte is bumped by one.
        f.cloudDocuments().single { it.name == "${last.remoteId.substringAfter(':')}.document" }
            .let { it.writeBytes(it.readBytes().also { bytes -> bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte() }) }

        val dataSource = EncryptedStreamingDataSource(store)
        dataSource.open(DataSpec.Builder().setUri(session.uri).setPosition(last.plaintextOffset).build())
        assertThrows(SecurityException::class.java) { dataSource.read(ByteArray(100), 0, 100) }
        // The chunk that failed authentication is not written to the decrypted cache.
        assertTrue("chunk-${last.index}.bin" !in decryptedChunks())

        // Opening at the file size leaves 0 bytes to read. read then reports end of input, and the
        // store's own read returns -1.
        assertEquals(0L, dataSource.open(DataSpec.Builder().setUri(session.uri).setPosition(original.size.toLong()).build()))
        assertEquals(C.RESULT_END_OF_INPUT, dataSource.read(ByteArray(100), 0, 100))
        assertEquals(-1, runBlocking { store.read(session, original.size.toLong(), ByteArray(100), 0, 100) })
    }
}
