/*
 * Checks chunked file encryption through FileEncryptor and metadata encryption through
 * MetadataEncryptor over AesGcmCryptoEngine, all under one fixed 32-byte key. The chunk test
 * passes a single SHA-256 digest through every encryptChunk call and another through every
 * decryptChunk call. Each digest therefore covers the whole plaintext, and the two must match at
 * the end.
 */
package com.zallaro.data.crypto

import com.zallaro.domain.models.DriveFileMetadata
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FileEncryptorTest {
    private val key = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")

    @Test
    fun chunksDecryptBackToTheFileAndCheckTheirStoredHash() {
        val encryptor = FileEncryptor(key)
        val source = ByteArrayInputStream("0123456789".toByteArray())
        val digest = MessageDigest.getInstance("SHA-256")
        // Three calls with a chunk size of 4 consume the ten bytes as 4, 4 and 2. Each call pairs
        // the chunk's encrypted bytes with its summary.
        val chunks = List(3) {
            val out = ByteArrayOutputStream()
            encryptor.encryptChunk(source, out, 4, digest).let { summary -> out.toByteArray() to summary }
        }
        assertEquals(listOf(4L, 4L, 2L), chunks.map { it.second.plaintextSize })
        // Chunk 0 carries 33 bytes beyond its 4 plaintext bytes.
        assertEquals(37L, chunks[0].second.encryptedSize)

        val plain = ByteArrayOutputStream()
        val readDigest = MessageDigest.getInstance("SHA-256")
        chunks.forEach { (bytes, summary) ->
            encryptor.decryptChunk(ByteArrayInputStream(bytes), plain, summary.encryptedSha256Hex, readDigest)
        }
        assertEquals("0123456789", plain.toString())
        assertArrayEquals(digest.digest(), readDigest.digest())
        assertThrows(SecurityException::class.java) {
            // Chunk 0's bytes checked against chunk 1's stored encrypted hash are refused with
            // SecurityException.
            encryptor.decryptChunk(ByteArrayInputStream(chunks[0].first), ByteArrayOutputStream(), chunks[1].second.encryptedSha256Hex, readDigest)
        }
    }

    @Test
    fun metadataRoundTripsAndRefusesUnknownVersions() {
        val engine = AesGcmCryptoEngine(key)
        val encryptor = MetadataEncryptor(engine)
        val metadata = DriveFileMetadata("a.jpg", "image/jpeg", 10, 1, 2, "ab", "root")
        assertEquals(metadata, encryptor.decrypt(encryptor.encrypt(metadata)))
        // These four bytes are sealed under the real associated data, so they authenticate.
        // decrypt still rejects them, and with IllegalArgumentException rather than
        // SecurityException.
        val version3 = engine.encrypt(byteArrayOf(0, 0, 0, 3), MetadataEncryptor.ASSOCIATED_DATA)
        assertThrows(IllegalArgumentException::class.java) { encryptor.decrypt(version3) }
    }
}
