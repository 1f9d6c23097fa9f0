package com.zallaro.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zallaro.AppUiState
import com.zallaro.MainViewModel
import com.zallaro.data.telegram.TelegramAuthState
import com.zallaro.ui.navigation.MainTab
import com.zallaro.ui.screens.drive.DriveHomeScreen
import com.zallaro.ui.screens.gallery.GalleryScreen
import com.zallaro.ui.screens.home.HomeScreen
import com.zallaro.ui.screens.settings.SettingsScreen
import com.zallaro.ui.screens.upload.UploadScreen

/**
 * Takes the State holder rather than a snapshot, so the reads of state.value below happen in this
 * composable and any AppUiState change recomposes it.
 */
@Composable
internal fun ZallaRoRootPaddedContent(
    paddingValues: PaddingValues,
    state: State<AppUiState>,
    selectedTab: MainTab,
    biometricAvailable: Boolean,
    viewModel: MainViewModel,
    onPickUploadFile: (String) -> Unit,
    onPickSaveDestination: (String, String, String) -> Unit,
    onPreviewFile: (String) -> Unit,
    onPickRecoveryKitExport: (String, String) -> Unit
) {
    // Each MainTab value needs a branch here; the selected tab alone decides which single screen
    // is composed.
    when (selectedTab) {
        MainTab.Files -> {
            DriveHomeScreen(
                busy = state.value.busy,
                telegramReady = state.value.telegramAuthState == TelegramAuthState.Ready,
                driveItems = state.value.driveItems,
                driveFolders = state.value.driveFolders,
                uploadProgress = state.value.uploadProgress,
                onPickUploadFile = onPickUploadFile,
                onUpload = remember(viewModel) { viewModel::uploadFile },
                onPickSaveDestination = onPickSaveDestination,
                onRequestPreview = onPreviewFile,
                onCancelUpload = remember(viewModel) { viewModel::cancelActiveUpload },
                onOpenHome = remember(viewModel) { { viewModel.selectTab(MainTab.Home) } },
                contentPadding = paddingValues
            )
        }
        MainTab.Home -> {
            HomeScreen(
                busy = state.value.busy,
                telegramReady = state.value.telegramAuthState == TelegramAuthState.Ready,
                telegramProfile = state.value.telegramProfile,
                driveItems = state.value.driveItems,
                contentPadding = paddingValues,
                onRequestPreview = onPreviewFile,
                onOpenFiles = remember(viewModel) { { viewModel.selectTab(MainTab.Files) } },
                onOpenGallery = remember(viewModel) { { viewModel.selectTab(MainTab.Gallery) } },
                onOpenUpload = remember(viewModel) { { viewModel.selectTab(MainTab.Upload) } },
                onOpenSettings = remember(viewModel) { { viewModel.selectTab(MainTab.Settings) } }
            )
        }
        MainTab.Upload -> {
            UploadScreen(
                busy = state.value.busy,
                telegramReady = state.value.telegramAuthState == TelegramAuthState.Ready,
                folders = state.value.driveFolders,
                uploadProgress = state.value.uploadProgress,
                uploadQueue = state.value.uploadQueue,
                contentPadding = paddingValues,
                onPickUploadFile = onPickUploadFile,
                onUpload = remember(viewModel) { viewModel::uploadFile },
                onUploadBatch = remember(viewModel) { viewModel::uploadFiles },
                onPauseUploadQueue = remember(viewModel) { viewModel::pauseUploadQueue },
                onResumeUploadQueue = remember(viewModel) { viewModel::resumeUploadQueue },
                onRetryFailedUploads = remember(viewModel) { viewModel::retryFailedUploads },
                onCancelUpload = remember(viewModel) { viewModel::cancelActiveUpload }
            )
        }
        MainTab.Gallery -> {
            GalleryScreen(
                busy = state.value.busy,
                telegramReady = state.value.telegramAuthState == TelegramAuthState.Ready,
                panelRefreshing = state.value.driveRefreshing,
                driveItems = state.value.driveItems,
                previewCache = state.value.previewCache,
                contentPadding = paddingValues,
                onPickUploadFile = onPickUploadFile,
                onRefresh = remember(viewModel) { viewModel::refreshPanelCache },
                onPickSaveDestination = onPickSaveDestination,
                onRequestPreview = onPreviewFile,
                onDelete = remember(viewModel) { viewModel::deleteFile },
                onCancelUpload = remember(viewModel) { viewModel::cancelActiveUpload },
                onUpload = remember(viewModel) { viewModel::uploadFile }
            )
        }
        MainTab.Settings -> {
            // Settings gets no telegramReady flag, so its actions are offered whatever the
            // Telegram auth state is. Biometric availability comes from the caller, not from
            // AppUiState.
            SettingsScreen(
                busy = state.value.busy,
                telegramProfile = state.value.telegramProfile,
                driveItems = state.value.driveItems,
                biometricUnlockEnabled = state.value.biometricUnlockEnabled,
                biometricAvailable = biometricAvailable,
                onChangePassphrase = remember(viewModel) { viewModel::changePassphrase },
                onEnableBiometricUnlock = remember(viewModel) { viewModel::enableBiometricUnlock },
                onDisableBiometricUnlock = remember(viewModel) { viewModel::disableBiometricUnlock },
                onExportRecoveryKit = remember(viewModel) { viewModel::exportRecoveryKit },
                onCreateRecoveryKit = onPickRecoveryKitExport,
                contentPadding = paddingValues
            )
        }
        // The Telegram tab draws nothing inside this padded area, so selecting it leaves the
        // content region empty.
        MainTab.Telegram -> Unit
    }
}
