/*
 * Renders the body of the main screen for the selected tab and passes each screen the caller's
 * padding. Each screen gets plain values read from one shared AppUiState. User actions go either
 * to callbacks from the caller (file pickers, preview, recovery-kit export) or to MainViewModel
 * methods. Buttons inside screens that jump to another tab call viewModel.selectTab and change
 * nothing here.
 */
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
 * Callbacks built from viewModel are wrapped in remember keyed on viewModel. Each recomposition
 * then hands the screens the same function instance until a different view model is passed.
 * Building them inline would create new lambdas every time, which can recompose those screens even
 * when their data is unchanged. Reading state.value here subscribes this function to the whole
 * AppUiState, so a change to any field recomposes it.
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
    // Only the branch for the selected tab is composed, so switching tabs removes the previous
    // screen from composition along with any state it keeps through remember.
    when (selectedTab) {
        // telegramReady is true only when telegramAuthState equals TelegramAuthState.Ready
        // exactly; every other auth state counts as not ready. Four branches compute the same
        // test.
        MainTab.Files -> {
            DriveHomeScreen(
                busy = state.value.busy,
                telegramReady = state.value.telegramAuthState == TelegramAuthState.Ready,
                items = state.value.driveItems,
                folders = state.value.driveFolders,
                uploadProgress = state.value.uploadProgress,
                onPickUploadFile = onPickUploadFile,
                onCreateFolder = remember(viewModel) { viewModel::createFolder },
                onPickSaveDestination = onPickSaveDestination,
                onPreviewFile = onPreviewFile,
                onTelegramSetupRequired = remember(viewModel) { viewModel::requireTelegramSetup },
                onOpenSettings = remember(viewModel) { { viewModel.selectTab(MainTab.Settings) } },
                contentPadding = paddingValues
            )
        }
        MainTab.Home -> {
            // Each navigation lambda selects one fixed tab, so Home links always open the same
            // destinations.
            HomeScreen(
                busy = state.value.busy,
                telegramReady = state.value.telegramAuthState == TelegramAuthState.Ready,
                profile = state.value.telegramProfile,
                items = state.value.driveItems,
                contentPadding = paddingValues,
                onPreviewFile = onPreviewFile,
                onOpenFiles = remember(viewModel) { { viewModel.selectTab(MainTab.Files) } },
                onOpenGallery = remember(viewModel) { { viewModel.selectTab(MainTab.Gallery) } },
                onOpenUpload = remember(viewModel) { { viewModel.selectTab(MainTab.Upload) } },
                onOpenSettings = remember(viewModel) { { viewModel.selectTab(MainTab.Settings) } }
            )
        }
        MainTab.Upload -> {
            // Pause, resume, retry and cancel are method references, so their parameter types are
            // set by the matching MainViewModel methods.
            UploadScreen(
                busy = state.value.busy,
                telegramReady = state.value.telegramAuthState == TelegramAuthState.Ready,
                folders = state.value.driveFolders,
                uploadProgress = state.value.uploadProgress,
                uploadQueue = state.value.uploadQueue,
                contentPadding = paddingValues,
                onPickUploadFile = onPickUploadFile,
                onPauseUpload = remember(viewModel) { viewModel::pauseUpload },
                onResumeUpload = remember(viewModel) { viewModel::resumeUpload },
                onRetryUpload = remember(viewModel) { viewModel::retryUpload },
                onCancelUpload = remember(viewModel) { viewModel::cancelUpload }
            )
        }
        MainTab.Gallery -> {
            // panelRefreshing comes from driveRefreshing, not from busy, so a refresh can be shown
            // apart from other work. Preview requests reuse the caller's onPreviewFile.
            GalleryScreen(
                busy = state.value.busy,
                telegramReady = state.value.telegramAuthState == TelegramAuthState.Ready,
                panelRefreshing = state.value.driveRefreshing,
                driveItems = state.value.driveItems,
                previewCache = state.value.previewCache,
                contentPadding = paddingValues,
                onPickUploadFile = onPickUploadFile,
                onRefresh = remember(viewModel) { viewModel::refreshGallery },
                onRequestPreview = onPreviewFile,
                onDelete = remember(viewModel) { viewModel::deleteDriveItems },
                onWarmPreview = remember(viewModel) { viewModel::warmPreview }
            )
        }
        MainTab.Settings -> {
            // biometricAvailable comes from the parameter, while the enabled flag comes from
            // state. Enabling forwards the entered password with true; disabling passes false and
            // an empty password.
            SettingsScreen(
                busy = state.value.busy,
                telegramProfile = state.value.telegramProfile,
                driveItems = state.value.driveItems,
                biometricUnlockEnabled = state.value.biometricUnlockEnabled,
                biometricAvailable = biometricAvailable,
                onChangePassphrase = remember(viewModel) { viewModel::changePassphrase },
                onEnableBiometricUnlock = remember(viewModel) { { password: String -> viewModel.setBiometricUnlockEnabled(true, password) } },
                onDisableBiometricUnlock = remember(viewModel) { { viewModel.setBiometricUnlockEnabled(false, "") } },
                onCreateRecoveryKit = onPickRecoveryKitExport,
                onLock = remember(viewModel) { viewModel::lockVault },
                onLogoutTelegram = remember(viewModel) { viewModel::logoutTelegram },
                onClearCache = remember(viewModel) { viewModel::clearAllCache },
                onFactoryReset = remember(viewModel) { viewModel::wipeLocalData },
                contentPadding = paddingValues
            )
        }
        // The Telegram tab shows nothing in this padded content.
        MainTab.Telegram -> Unit
    }
}
