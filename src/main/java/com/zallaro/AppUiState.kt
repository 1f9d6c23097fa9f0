/*
 * AppUiState is the single immutable snapshot the UI renders from: vault and Telegram sign-in
 * status, the selected tab, the drive listing and folders, upload progress and queue, the open
 * preview, and transient flags such as busy and message. Updates replace the whole object,
 * typically through copy. The defaults describe a fresh start: the vault is uninitialized,
 * Telegram still needs API credentials, the Home tab is selected, and nothing is uploading or
 * being previewed.
 */
package com.zallaro

import com.zallaro.data.secure.VaultStatus
import com.zallaro.data.telegram.TelegramAuthState
import com.zallaro.data.telegram.TelegramProfile
import com.zallaro.data.transfer.TransferPreview
import com.zallaro.data.transfer.TransferProgress
import com.zallaro.data.transfer.upload.UploadQueueItem
import com.zallaro.domain.models.DriveFolder
import com.zallaro.domain.models.DriveFolderIds
import com.zallaro.domain.models.DriveItem
import com.zallaro.ui.navigation.MainTab

/**
 * The folder list starts with one Saved Messages entry, so a folder is available before any
 * refresh. Empty strings in the activePreview fields and a null activePreview mean no preview is
 * open. previewCache keeps loaded previews by string key, so reopening one need not refetch it.
 */
data class AppUiState(
    val vaultStatus: VaultStatus = VaultStatus.Uninitialized,
    val telegramAuthState: TelegramAuthState = TelegramAuthState.NeedsApiCredentials,
    val selectedTab: MainTab = MainTab.Home,
    val driveItems: List<DriveItem> = emptyList(),
    val driveFolders: List<DriveFolder> = listOf(DriveFolder(DriveFolderIds.SAVED_MESSAGES, "Saved Messages")),
    val driveRefreshing: Boolean = false,
    val uploadProgress: TransferProgress? = null,
    val uploadQueue: List<UploadQueueItem> = emptyList(),
    val activePreviewRecordId: String = "",
    val activePreview: TransferPreview? = null,
    val activePreviewTitle: String? = null,
    val activePreviewMimeType: String = "",
    val activePreviewThumbnailMimeType: String = "",
    val activePreviewThumbnailBytesBase64: String = "",
    val previewCache: Map<String, TransferPreview> = emptyMap(),
    val telegramProfile: TelegramProfile? = null,
    val submittedPhoneNumber: String = "",
    val savedTelegramApiId: String = "",
    val telegramApiConfigured: Boolean = false,
    val telegramSetupOverride: TelegramSetupOverride? = null,
    val telegramSessionRestoring: Boolean = false,
    val biometricUnlockEnabled: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
)
