/*
 * Defines the Telegram operations the app relies on: a sign-in flow whose progress appears in
 * authState, and suspend calls that move already encrypted blobs, manifests and an index file to
 * and from the cloud. Uploads, downloads, deletions, cancellation and cache clearing report
 * success or failure through Result.
 */
package com.zallaro.data.telegram

import java.io.File
import kotlinx.coroutines.flow.StateFlow

/**
 * Contract for the Telegram integration.
 *
 * This exposes only cloud transport primitives.
 * It does not provide decrypted file metadata, file names, folder structure, or any URLs.
 */
interface TelegramRepository {
    val authState: StateFlow<TelegramAuthState>
    val savedPhoneNumber: String?
    val savedApiCredentials: TelegramApiCredentials?

    fun hasSavedApiCredentials(): Boolean

    suspend fun restoreSession()

    suspend fun submitApiCredentials(credentials: TelegramApiCredentials)

    suspend fun submitPhoneNumber(phoneNumber: String)

    suspend fun submitOtpCode(code: String)

    suspend fun submitTwoFactorPassword(password: String)

    suspend fun uploadEncryptedObject(request: TelegramUploadRequest): Result<TelegramUploadResult>

    suspend fun downloadEncryptedBlob(request: TelegramDownloadRequest): Result<Unit>

    suspend fun cancelInFlightUpload(driveItemId: String): Result<Unit>

    suspend fun deleteEncryptedObjects(remoteIds: List<String>): Result<Unit>

    /**
     * previousRemoteId defaults to null, so callers may leave out an earlier index id.
     */
    suspend fun uploadEncryptedIndex(
        indexFile: File,
        previousRemoteId: String? = null
    ): Result<TelegramRemoteIndex>

    suspend fun getPinnedEncryptedIndex(): Result<TelegramRemoteIndex>

    /**
     * maxResults defaults to null when the caller passes no limit.
     */
    suspend fun listEncryptedManifests(maxResults: Int? = null): Result<List<TelegramRemoteManifest>>

    suspend fun getCurrentProfile(): TelegramProfile?

    suspend fun logout()

    suspend fun clearLocalCache(): Result<Unit>
}
