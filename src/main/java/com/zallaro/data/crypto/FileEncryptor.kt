/*
 * Encrypts and decrypts byte streams with AES-GCM under one key, writing a header made of a
 * five-byte format marker and a 12-byte nonce before the ciphertext and its tag. Both directions
 * stream through a 256 KiB buffer and hash the plaintext with SHA-256. The whole-stream and chunk
 * methods each share one internal path per direction. Chunk calls cap how much plaintext one call
 * consumes and can feed a caller-owned digest, so one digest can cover every chunk when the calls
 * are made in order.
 */
package com.zallaro.data.crypto

import com.zallaro.data.crypto.Hashing.toHex
import com.zallaro.data.crypto.models.FileDecryptionSummary
import com.zallaro.data.crypto.models.FileEncryptionSummary
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class FileEncryptor(
    private val key: SecretKey,
    private val secureRandom: SecureRandom = SecureRandom(),
) {
    fun encrypt(
        input: InputStream,
        output: OutputStream,
    ): FileEncryptionSummary {
        // No shared digest is passed, so only this call's own plaintext hash is reported.
        return encryptInternal(input, output, null)
    }

    fun encryptChunk(
        input: InputStream,
        output: OutputStream,
        maxPlaintextBytes: Long,
        plaintextDigest: MessageDigest? = null,
        nonce: ByteArray? = null,
        onBytesRead: (Long) -> Unit = {},
    ): FileEncryptionSummary {
        // Zero or negative limits are rejected. LimitedInputStream reads no more than
        // maxPlaintextBytes from input, so the rest stays unread for the next chunk call.
        require(maxPlaintextBytes > 0) { "Chunk size must be positive." }
        val limitedInput = LimitedInputStream(input, maxPlaintextBytes)
        return encryptInternal(limitedInput, output, plaintextDigest, nonce, onBytesRead)
    }

    private fun encryptInternal(
        input: InputStream,
        output: OutputStream,
        sharedPlaintextDigest: MessageDigest?,
        nonceOverride: ByteArray? = null,
        onBytesRead: (Long) -> Unit = {},
    ): FileEncryptionSummary {
        // A nonce supplied by the caller must be exactly 12 bytes; without one, a fresh random
        // nonce is drawn on every call.
        val nonce = if (nonceOverride != null) {
            require(nonceOverride.size == GCM_NONCE_BYTES) { "AES-GCM nonce must be $GCM_NONCE_BYTES bytes." }
            nonceOverride
        } else {
            ByteArray(GCM_NONCE_BYTES).also(secureRandom::nextBytes)
        }
        val plaintextDigest = MessageDigest.getInstance("SHA-256")
        val encryptedDigest = MessageDigest.getInstance("SHA-256")
        var plaintextBytes = 0L
        // Counts and hashes exactly the bytes sent to output, header included, so
        // encryptedSize and encryptedSha256Hex describe the stored bytes.
        val countingOutput = CountingDigestOutputStream(output, encryptedDigest)

        // Header: format magic followed by the nonce; both are part of the encrypted hash.
        countingOutput.write(MAGIC)
        countingOutput.write(nonce)

        val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, nonce))
        // The associated data is authenticated but never stored, so decryption must supply the
        // same bytes or the tag check fails.
        cipher.updateAAD(FILE_ASSOCIATED_DATA)

        // Closing the CipherOutputStream emits the final tag and also closes countingOutput and
        // the caller's output.
        CipherOutputStream(countingOutput, cipher).use { encryptedOutput ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) {
                    break
                }
                plaintextDigest.update(buffer, 0, read)
                sharedPlaintextDigest?.update(buffer, 0, read)
                plaintextBytes += read
                // Receives the running plaintext total for this call, not the size of the latest
                // read.
                onBytesRead(plaintextBytes)
                encryptedOutput.write(buffer, 0, read)
            }
        }

        // The digests are read only after use has closed the stream, so encryptedSha256Hex covers
        // the tag too.
        return FileEncryptionSummary(
            plaintextSha256Hex = plaintextDigest.digest().toHex(),
            encryptedSha256Hex = encryptedDigest.digest().toHex(),
            plaintextSize = plaintextBytes,
            encryptedSize = countingOutput.bytesWritten,
        )
    }

    fun decrypt(
        input: InputStream,
        output: OutputStream,
        expectedPlaintextSha256Hex: String,
    ): FileDecryptionSummary {
        // Whole-stream decryption checks the plaintext hash and feeds no shared digest.
        return decryptInternal(input, output, expectedPlaintextSha256Hex, null)
    }

    fun decryptChunk(
        input: InputStream,
        output: OutputStream,
        expectedEncryptedSha256Hex: String,
        sharedPlaintextDigest: MessageDigest,
    ): FileDecryptionSummary {
        val encryptedDigest = MessageDigest.getInstance("SHA-256")
        // Hashes every byte pulled from input, header and tag included, matching the
        // encryptedSha256Hex that encryption reports.
        val digestInput = DigestInputStream(input, encryptedDigest)
        val summary = decryptInternal(digestInput, output, null, sharedPlaintextDigest)
        // Checked after decryption finishes, so a mismatch throws even when GCM authentication
        // passed.
        if (!encryptedDigest.digest().toHex().constantTimeEquals(expectedEncryptedSha256Hex)) {
            throw SecurityException("Encrypted Telegram file data hash does not match its manifest.")
        }
        return summary
    }

    private fun decryptInternal(
        input: InputStream,
        output: OutputStream,
        expectedPlaintextSha256Hex: String?,
        sharedPlaintextDigest: MessageDigest?,
    ): FileDecryptionSummary {
        val magic = ByteArray(MAGIC.size)
        input.readFullyOrThrow(magic)
        // A wrong marker throws IllegalArgumentException from require, not SecurityException.
        require(magic.contentEquals(MAGIC)) { "Unsupported encrypted file format." }

        val nonce = ByteArray(GCM_NONCE_BYTES)
        input.readFullyOrThrow(nonce)

        val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, nonce))
        cipher.updateAAD(FILE_ASSOCIATED_DATA)

        val digest = MessageDigest.getInstance("SHA-256")
        var plaintextBytes = 0L
        try {
            // use also closes input. A tag failure can surface as a GeneralSecurityException or as
            // an IOException from CipherInputStream, so both are rewrapped as SecurityException.
            CipherInputStream(input, cipher).use { plainInput ->
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    val read = plainInput.read(buffer)
                    if (read == -1) {
                        break
                    }
                    digest.update(buffer, 0, read)
                    sharedPlaintextDigest?.update(buffer, 0, read)
                    plaintextBytes += read
                    output.write(buffer, 0, read)
                }
            }
        } catch (exception: GeneralSecurityException) {
            throw SecurityException("Encrypted file authentication failed.", exception)
        } catch (exception: IOException) {
            throw SecurityException("Encrypted file authentication failed.", exception)
        }

        val actualHash = digest.digest().toHex()
        // When the expected hash is null, as in decryptChunk, only the GCM tag guards the
        // plaintext.
        if (expectedPlaintextSha256Hex != null && !actualHash.constantTimeEquals(expectedPlaintextSha256Hex)) {
            throw SecurityException("Decrypted file hash does not match encrypted metadata.")
        }
        output.flush()

        return FileDecryptionSummary(
            plaintextSha256Hex = actualHash,
            plaintextSize = plaintextBytes,
        )
    }

    /**
     * Loops because read may return fewer bytes than asked for. End of stream before the array is
     * full means the header is truncated.
     */
    private fun InputStream.readFullyOrThrow(target: ByteArray) {
        var offset = 0
        while (offset < target.size) {
            val read = read(target, offset, target.size - offset)
            if (read == -1) {
                throw SecurityException("Encrypted file is truncated.")
            }
            offset += read
        }
    }

    /**
     * Lowercases both sides so hex case does not matter. MessageDigest.isEqual returns false when
     * the lengths differ.
     */
    private fun String.constantTimeEquals(other: String): Boolean {
        val left = lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8)
        val right = other.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8)
        return MessageDigest.isEqual(left, right)
    }

    /**
     * FilterOutputStream sends write(ByteArray) to the overridden slice write, so the header and
     * buffers are counted and hashed a slice at a time rather than byte by byte.
     */
    private class CountingDigestOutputStream(
        output: OutputStream,
        private val digest: MessageDigest,
    ) : FilterOutputStream(output) {
        var bytesWritten: Long = 0
            private set

        override fun write(b: Int) {
            out.write(b)
            digest.update(b.toByte())
            bytesWritten += 1
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            digest.update(b, off, len)
            bytesWritten += len.toLong()
        }
    }

    /**
     * remaining holds the bytes still allowed; once it reaches zero, every read reports end of
     * stream.
     */
    private class LimitedInputStream(
        private val source: InputStream,
        private var remaining: Long,
    ) : InputStream() {
        override fun read(): Int {
            if (remaining <= 0) return -1
            val value = source.read()
            if (value != -1) remaining -= 1
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (remaining <= 0) return -1
            // Example: with remaining at 10 and a 262,144-byte request, only 10 bytes are asked of
            // source.
            val readLength = minOf(length.toLong(), remaining).toInt()
            val read = source.read(buffer, offset, readLength)
            if (read > 0) remaining -= read
            return read
        }
    }

    companion object {
        private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * With the 5-byte marker, a 12-byte nonce and a 16-byte tag, each encrypted stream is 33
         * bytes longer than its plaintext, so 1,000 bytes become 1,033.
         */
        private const val GCM_NONCE_BYTES = 12
        private const val GCM_TAG_BITS = 128
        private const val BUFFER_SIZE = 256 * 1024
        private val MAGIC = byteArrayOf('S'.code.toByte(), 'T'.code.toByte(), 'D'.code.toByte(), 'F'.code.toByte(), 1)
        private val FILE_ASSOCIATED_DATA = "secure-telegram-drive:file:v1".toByteArray(Charsets.UTF_8)
    }
}
