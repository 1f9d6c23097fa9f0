/*
 * Serializes DriveFileMetadata to a compact binary form and back. The form is a version int, then
 * length-prefixed UTF-8 strings and longs in a fixed order that decode reads back in the same
 * order. Version 2 appends two preview strings. decode still accepts version 1 and fills those
 * with empty strings.
 */
package com.zallaro.data.crypto

import com.zallaro.domain.models.DriveFileMetadata

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object DriveMetadataCodec {
    /**
     * Every encode writes this; decode accepts any version from 1 up to it.
     */
    private const val VERSION: Int = 2
    /**
     * Caps each decoded string at 2,097,152 bytes, so a corrupt length cannot force a huge
     * allocation.
     */
    private const val MAX_STRING_BYTES: Int = 2 * 1024 * 1024

    fun encode(metadata: DriveFileMetadata): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeInt(VERSION)
            output.writeString(metadata.originalFilename)
            output.writeString(metadata.mimeType)
            output.writeLong(metadata.originalSize)
            output.writeLong(metadata.createdAtMillis)
            output.writeLong(metadata.modifiedAtMillis)
            output.writeString(metadata.contentSha256Hex)
            output.writeString(metadata.folderId)
            // Preview fields come last, so a version 1 layout is exactly the prefix before them.
            output.writeString(metadata.previewMimeType)
            output.writeString(metadata.previewBytesBase64)
        }
        return bytes.toByteArray()
    }

    fun decode(bytes: ByteArray): DriveFileMetadata {
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            val version = input.readInt()
            // A version of 0, a negative value or anything above 2 throws IllegalArgumentException
            // here.
            require(version in 1..VERSION) {
                "Unsupported metadata version."
            }
            // Version 1 payloads carry no preview fields.
            return DriveFileMetadata(
                originalFilename = input.readString(),
                mimeType = input.readString(),
                originalSize = input.readLong(),
                createdAtMillis = input.readLong(),
                modifiedAtMillis = input.readLong(),
                contentSha256Hex = input.readString(),
                folderId = input.readString(),
                previewMimeType = if (version >= 2) input.readString() else "",
                previewBytesBase64 = if (version >= 2) input.readString() else ""
            )
        }
    }

    private fun DataOutputStream.writeString(value: String) {
        val stringBytes = value.toByteArray(Charsets.UTF_8)
        // The prefix counts UTF-8 bytes, not characters: "é" writes length 2.
        writeInt(stringBytes.size)
        write(stringBytes)
    }

    private fun DataInputStream.readString(): String {
        val length = readInt()
        // Negative or oversized prefixes throw before allocating; readFully throws EOFException if
        // fewer bytes remain.
        require(length in 0..MAX_STRING_BYTES) {
            "Invalid metadata string length."
        }
        return ByteArray(length).also(::readFully).toString(Charsets.UTF_8)
    }
}
