/*
 * Picks the app's top-level screen from the view model's vault status. An uninitialized vault runs
 * a local onboarding flow: welcome, phone, API credentials, then vault creation or restore. A
 * locked vault shows the unlock screen. An unlocked vault shows either the Telegram setup screen
 * or the tabbed scaffold, with a file preview drawn above both. Onboarding inputs live in saveable
 * local state and reach the view model only at vault creation, except the phone number, which is
 * also sent as soon as it is entered.
 */
package com.zallaro.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zallaro.MainViewModel
import com.zallaro.TelegramSetupOverride
import com.zallaro.data.secure.VaultStatus
import com.zallaro.data.telegram.TelegramAuthState
import com.zallaro.ui.components.AppScaffold
import com.zallaro.ui.navigation.MainTab
import com.zallaro.ui.screens.login.TelegramSetupScreen
import com.zallaro.ui.screens.onboarding.GetStartedScreen
import com.zallaro.ui.screens.preview.FilePreviewScreen
import com.zallaro.ui.screens.preview.PreviewInfo
import com.zallaro.ui.screens.vault.UnlockScreen
import com.zallaro.ui.screens.vault.VaultSetupScreen
import com.zallaro.ui.theme.telegramBg

/**
 * Holds no state of its own beyond onboarding progress. Every user action is sent to the view
 * model or to the caller's picker and biometric callbacks, and the UI redraws from the collected
 * uiState.
 */
@Suppress("LongParameterList")
@Composable
fun ZallaRoRoot(
    viewModel: MainViewModel,
    biometricAvailable: Boolean,
    onBiometricUnlock: () -> Unit,
    onPickUploadFile: (String?) -> Unit,
    onPickSaveDestination: (
        recordId: String,
        defaultFileName: String,
        fallbackMimeType: String,
    ) -> Unit,
    onPreviewFile: (String) -> Unit,
    onPickRecoveryKitExport: (String, String) -> Unit,
    onPickRecoveryKitImport: (String, String) -> Unit,
) {
    // The State holder is kept as well as its value so the padded content can be handed the holder
    // itself rather than a snapshot.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    // rememberSaveable keeps the onboarding step across configuration changes; the view model
    // never sees it.
    var onboardingDestination by rememberSaveable {
        mutableStateOf(OnboardingDestination.Welcome)
    }
    // These three values wait here until vault creation. The phone number is also passed to the
    // view model as soon as it is submitted.
    var pendingPhoneNumber by rememberSaveable { mutableStateOf("") }
    var pendingApiId by rememberSaveable { mutableStateOf("") }
    var pendingApiHash by rememberSaveable { mutableStateOf("") }
    val telegramAuthState = uiState.telegramAuthState
    // Restoring counts if either the separate flag or the auth state says so.
    val restoringTelegramSession = uiState.telegramSessionRestoring ||
        telegramAuthState == TelegramAuthState.Restoring
    // Setup is shown whenever auth is not Ready, unless a restore is in progress. For example,
    // Restoring yields false, so the main UI stays visible during the restore.
    val showTelegramSetup = telegramAuthState != TelegramAuthState.Ready &&
        !restoringTelegramSession
    // A stored Telegram tab displays as Home once setup is not needed. The view model's own
    // selection is left unchanged.
    val selectedTab = if (!showTelegramSetup && uiState.selectedTab == MainTab.Telegram) {
        MainTab.Home
    } else {
        uiState.selectedTab
    }

    when (uiState.vaultStatus) {
        VaultStatus.Uninitialized -> {
            // Back is handled on every step but Welcome and moves one step backward. Welcome maps
            // to itself only to keep the when exhaustive.
            BackHandler(enabled = onboardingDestination != OnboardingDestination.Welcome) {
                onboardingDestination = when (onboardingDestination) {
                    OnboardingDestination.PhoneLogin -> OnboardingDestination.Welcome
                    OnboardingDestination.ApiSetup -> OnboardingDestination.PhoneLogin
                    OnboardingDestination.CreateVault -> OnboardingDestination.ApiSetup
                    // Restore skipped the phone and API steps, so back returns straight to
                    // Welcome.
                    OnboardingDestination.RestoreVault -> OnboardingDestination.Welcome
                    OnboardingDestination.Welcome -> OnboardingDestination.Welcome
                }
            }
            when (onboardingDestination) {
                OnboardingDestination.Welcome -> GetStartedScreen(
                    onGetStarted = { onboardingDestination = OnboardingDestination.PhoneLogin },
                    onLogin = { onboardingDestination = OnboardingDestination.RestoreVault },
                )
                // The shared Telegram setup screen is forced into its phone-entry form with a
                // fixed auth state. The API, OTP and two-factor callbacks do nothing, since only
                // the phone number is collected on this step.
                OnboardingDestination.PhoneLogin -> TelegramSetupScreen(
                    busy = uiState.busy,
                    authState = TelegramAuthState.NeedsApiCredentials,
                    apiConfigured = false,
                    submittedPhoneNumber = pendingPhoneNumber,
                    setupOverride = TelegramSetupOverride.Phone,
                    message = uiState.message,
                    onSubmitApi = { _, _ -> },
                    onSubmitPhone = { phoneNumber ->
                        pendingPhoneNumber = phoneNumber.trim()
                        viewModel.rememberTelegramPhone(pendingPhoneNumber)
                        onboardingDestination = OnboardingDestination.ApiSetup
                    },
                    onEditApiCredentials = {},
                    onSubmitOtp = { _ -> },
                    onSubmitTwoFactor = { _ -> },
                    onBack = { onboardingDestination = OnboardingDestination.Welcome },
                )
                // If no phone was entered in this session, the phone shown falls back to the one
                // stored in uiState.
                OnboardingDestination.ApiSetup -> TelegramSetupScreen(
                    busy = uiState.busy,
                    authState = TelegramAuthState.NeedsApiCredentials,
                    apiConfigured = false,
                    submittedPhoneNumber = pendingPhoneNumber.ifBlank { uiState.submittedPhoneNumber },
                    savedApiId = pendingApiId,
                    setupOverride = TelegramSetupOverride.Api,
                    message = uiState.message,
                    onSubmitApi = { apiId, apiHash ->
                        pendingApiId = apiId.trim()
                        pendingApiHash = apiHash.trim()
                        onboardingDestination = OnboardingDestination.CreateVault
                    },
                    onSubmitPhone = { pendingPhoneNumber = it.trim() },
                    onEditApiCredentials = {},
                    onSubmitOtp = { _ -> },
                    onSubmitTwoFactor = { _ -> },
                    onEditPhoneNumber = { onboardingDestination = OnboardingDestination.PhoneLogin },
                    onBack = { onboardingDestination = OnboardingDestination.PhoneLogin },
                )
                // Create and restore share one screen; startInRestoreMode picks which mode it
                // opens in.
                OnboardingDestination.CreateVault,
                OnboardingDestination.RestoreVault -> VaultSetupScreen(
                    busy = uiState.busy,
                    message = uiState.message,
                    startInRestoreMode = onboardingDestination == OnboardingDestination.RestoreVault,
                    onCreateVault = { password, confirmation ->
                        if (
                            onboardingDestination == OnboardingDestination.CreateVault &&
                            pendingPhoneNumber.isNotBlank() &&
                            pendingApiId.isNotBlank() &&
                            pendingApiHash.isNotBlank()
                        ) {
                            // The Telegram-linked setup runs only from CreateVault with all three
                            // pending values non-blank.
                            viewModel.setupVaultWithTelegram(
                                password = password,
                                confirmation = confirmation,
                                apiId = pendingApiId,
                                apiHash = pendingApiHash,
                                phoneNumber = pendingPhoneNumber,
                            )
                        } else {
                            // Taken for restore mode, or when any pending value is blank, for
                            // example if the flow was entered without the earlier steps.
                            viewModel.setupVault(password, confirmation)
                        }
                    },
                    onPickRecoveryKitImport = onPickRecoveryKitImport,
                    onClearMessage = viewModel::clearMessage,
                    onBackToWelcome = { onboardingDestination = OnboardingDestination.Welcome },
                )
            }
        }
        // Unlocking by password goes to the view model. Biometric unlock is delegated to the
        // caller, and the option is offered only if both the user setting and device support allow
        // it.
        VaultStatus.Locked -> UnlockScreen(
            busy = uiState.busy,
            message = uiState.message,
            biometricEnabled = uiState.biometricUnlockEnabled,
            biometricAvailable = biometricAvailable,
            onUnlock = viewModel::unlockVault,
            onBiometricUnlock = onBiometricUnlock,
            onClearMessage = viewModel::clearMessage,
        )
        VaultStatus.Unlocked -> {
            val activePreview = uiState.activePreview
            // The record id comes from uiState first, then from the active preview. It is empty
            // when neither has one.
            val previewRecordId = uiState.activePreviewRecordId.ifBlank {
                activePreview?.recordId.orEmpty()
            }
            // The lookup is null when the id is blank or the record is not in the current drive
            // list, and then previewInfo is null too.
            val previewItem = uiState.driveItems.firstOrNull { it.id == previewRecordId }
            val previewInfo = previewItem?.let { item ->
                PreviewInfo(
                    recordId = item.id,
                    fileName = item.metadata.originalFilename,
                    mimeType = item.metadata.mimeType,
                    sizeBytes = item.metadata.originalSize,
                    encryptedSizeBytes = item.encryptedSize,
                    uploadedAtMillis = item.metadata.createdAtMillis,
                    modifiedAtMillis = item.metadata.modifiedAtMillis,
                    chunkCount = item.chunkCount,
                )
            }
            // Precedence for the save name is drive metadata, then the preview's display name,
            // then the preview title, then a fixed default.
            val saveFileName = previewItem?.metadata?.originalFilename
                ?: activePreview?.displayName
                ?: uiState.activePreviewTitle
                ?: "telenav-file"
            // The ifBlank applies only to the last operand. The octet-stream default is used only
            // when the chain reaches uiState's MIME type and it is blank; an earlier non-null
            // value wins even if blank.
            val saveMimeType = previewItem?.metadata?.mimeType
                ?: activePreview?.mimeType
                ?: uiState.activePreviewMimeType
                    .ifBlank { "application/octet-stream" }

            // One Box holds both branches so the preview below can be drawn on top of whichever is
            // showing.
            Box(modifier = Modifier.fillMaxSize()) {
                // Because selectedTab was remapped above, the tab test can only be true when
                // showTelegramSetup is already true.
                if (showTelegramSetup || selectedTab == MainTab.Telegram) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = telegramBg,
                    ) {
                        // This screen sits outside AppScaffold, so it applies the safe-drawing
                        // insets itself.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .windowInsetsPadding(WindowInsets.safeDrawing),
                        ) {
                            // Unlike onboarding, every callback here goes to the view model, and
                            // the auth state shown is the live one.
                            TelegramSetupScreen(
                                busy = uiState.busy,
                                authState = uiState.telegramAuthState,
                                apiConfigured = uiState.telegramApiConfigured,
                                submittedPhoneNumber = uiState.submittedPhoneNumber,
                                savedApiId = uiState.savedTelegramApiId,
                                setupOverride = uiState.telegramSetupOverride,
                                message = uiState.message,
                                onSubmitApi = viewModel::submitTelegramApi,
                                onSubmitPhone = viewModel::submitPhoneNumber,
                                onEditApiCredentials = viewModel::beginEditTelegramApi,
                                onSubmitOtp = viewModel::submitOtp,
                                onResendOtp = viewModel::resendOtp,
                                onSubmitTwoFactor = viewModel::submitTwoFactorPassword,
                                onEditPhoneNumber = viewModel::beginEditTelegramPhone,
                            )
                        }
                    }
                } else {
                    // Back returns to Home from any other tab, but only while no preview is open.
                    BackHandler(
                        enabled = selectedTab != MainTab.Home &&
                            activePreview == null &&
                            uiState.activePreviewTitle == null,
                    ) {
                        viewModel.returnToHome()
                    }
                    // Tab changes and message dismissal go to the view model. The content receives
                    // the scaffold's padding along with the remapped tab.
                    AppScaffold(
                        selectedTab = selectedTab,
                        message = uiState.message,
                        onTabSelected = viewModel::selectTab,
                        onClearMessage = viewModel::clearMessage,
                    ) { padding ->
                        ZallaRoRootPaddedContent(
                            paddingValues = padding,
                            state = uiStateHolder,
                            selectedTab = selectedTab,
                            biometricAvailable = biometricAvailable,
                            viewModel = viewModel,
                            onPickUploadFile = onPickUploadFile,
                            onPickSaveDestination = onPickSaveDestination,
                            onPreviewFile = onPreviewFile,
                            onPickRecoveryKitExport = onPickRecoveryKitExport,
                        )
                    }
                }

                // Either a preview object or a title is enough to show the preview, so the preview
                // passed in may be null.
                if (activePreview != null || uiState.activePreviewTitle != null) {
                    FilePreviewScreen(
                        preview = activePreview,
                        streamingDataSourceFactory = viewModel.getStreamingDataSourceFactory(),
                        streamingCache = viewModel.getStreamingCache(),
                        title = uiState.activePreviewTitle ?: activePreview?.displayName ?: "Preview",
                        fallbackMimeType = uiState.activePreviewMimeType.ifBlank {
                            // When uiState has no MIME type, the preview's own type is used, or an
                            // empty string if there is no preview.
                            activePreview?.mimeType.orEmpty()
                        },
                        thumbnailMimeType = uiState.activePreviewThumbnailMimeType,
                        thumbnailBytesBase64 = uiState.activePreviewThumbnailBytesBase64,
                        info = previewInfo,
                        onSaveLocal = previewRecordId.takeIf { it.isNotBlank() }?.let { recordId ->
                            { onPickSaveDestination(recordId, saveFileName, saveMimeType) }
                        },
                        onPlaybackError = viewModel::handleLocalPlaybackError,
                        onClose = viewModel::closePreview,
                    )
                }
            }
        }
    }
}

/**
 * The onboarding steps. Being an enum, a value can be saved and restored by rememberSaveable
 * without a custom saver.
 */
private enum class OnboardingDestination {
    Welcome,
    PhoneLogin,
    ApiSetup,
    CreateVault,
    RestoreVault,
}
