/*
 * Holds the screen state for the app and turns user actions into calls on the vault, Telegram,
 * transfer and upload-queue services reached through the container. A private writable state is
 * merged with the live vault status, Telegram auth state and upload queue into one read-only state
 * for the UI. Actions patch the writable state, and the merged flow lays the service values over
 * it on every emission. Long work runs through runBusy or runUnlockBusy, which raise busy, run the
 * block on the IO dispatcher and publish a result message. Drive refreshes and deletes share a
 * mutex, previews load on demand or warm in the background into a bounded cache, and recovery kit
 * passwords wait between a prepare call and a one-shot consume call.
 */
package com.zallaro

import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.data.secure.VaultStatus
import com.zallaro.data.streaming.SmartStreamingCache
import com.zallaro.data.telegram.TelegramApiCredentials
import com.zallaro.data.telegram.TelegramAuthState
import com.zallaro.data.transfer.TransferPreview
import com.zallaro.data.transfer.TransferProgress
import com.zallaro.data.transfer.TransferResult
import com.zallaro.data.transfer.TransferStage
import com.zallaro.data.transfer.upload.UploadQueueItem
import com.zallaro.data.transfer.upload.UploadQueueState
import com.zallaro.domain.models.DriveItem
import com.zallaro.ui.navigation.MainTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Every repository and the upload coordinator are reached through container; the class keeps no
 * other handle to data sources.
 */
class MainViewModel(
    internal val container: AppContainer,
) : ViewModel() {
    /**
     * Writable half of the state. It is seeded from the services' current values so that the first
     * value of uiState is already sensible. Its vaultStatus and telegramAuthState copies can fall
     * behind, because uiState overwrites them from the live flows on each emission.
     */
    internal val _uiState = MutableStateFlow(
        AppUiState(
            vaultStatus = container.vaultRepository.status.value,
            telegramAuthState = container.telegramRepository.authState.value,
            telegramApiConfigured = container.telegramRepository.hasSavedApiCredentials(),
            biometricUnlockEnabled = container.vaultRepository.isBiometricUnlockEnabled(),
        )
    )
    /**
     * combine emits whenever any of the four sources emits and always uses the latest value of
     * each. stateIn keeps the result hot while collected, stops sharing 5 seconds after the last
     * collector leaves, and starts from the raw writable value, which has no service values laid
     * over it.
     */
    val uiState: StateFlow<AppUiState> = combine(
        _uiState,
        container.vaultRepository.status,
        container.telegramRepository.authState,
        container.uploadCoordinator.queue,
    ) { state, vaultStatus, telegramAuthState, queue ->
        val vaultUnlocked = vaultStatus == VaultStatus.Unlocked
        // Only the first active queue item drives uploadProgress. sortedByDescending on a Boolean
        // puts active items first and keeps the original order within each group, so [A idle, B
        // active, C idle] becomes [B, A, C]. The restoring flag is true if the writable state set
        // it or if auth is currently Restoring.
        state.copy(
            vaultStatus = vaultStatus,
            telegramAuthState = telegramAuthState,
            uploadProgress = queue.firstOrNull { it.isActive }?.toTransferProgress(),
            uploadQueue = queue.sortedByDescending { it.isActive },
            submittedPhoneNumber = state.submittedPhoneNumber.ifBlank {
                // ifBlank runs this only when no number was typed or submitted in this session, so
                // a user-entered number always wins over the saved one.
                if (vaultUnlocked) container.telegramRepository.savedPhoneNumber.orEmpty() else ""
            },
            savedTelegramApiId = if (vaultUnlocked) container.telegramRepository.savedApiCredentials?.apiId?.toString().orEmpty() else "",
            telegramApiConfigured = container.telegramRepository.hasSavedApiCredentials(),
            telegramSessionRestoring = state.telegramSessionRestoring || telegramAuthState == TelegramAuthState.Restoring,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        _uiState.value,
    )

    /**
     * Ids with a background warm in flight. add returning false is how warmPreview drops duplicate
     * requests. Every access happens in warmPreview or in its coroutine's finally, and both run on
     * viewModelScope's main dispatcher.
     */
    private val warmingPreviewIds = mutableSetOf<String>()
    /**
     * refreshDriveItems holds this for its whole run and uses tryLock, so an overlapping refresh
     * is dropped, not queued. deleteDriveItems waits for it with withLock.
     */
    private val driveRefreshMutex = Mutex()
    /**
     * One permit, so background preview warms run strictly one at a time.
     */
    private val previewWarmSemaphore = Semaphore(MAX_PARALLEL_GALLERY_PREVIEW_WARMS)
    /**
     * The single foreground preview load. previewFile cancels it before starting another, and
     * closePreview and a delete of the previewed item also cancel it.
     */
    private var activePreviewJob: Job? = null
    /**
     * Holds recovery password then vault password from prepareRecoveryKitExport until
     * consumePendingRecoveryKitExport hands it out once and clears it.
     */
    private var pendingRecoveryKitExport: Pair<String, String>? = null
    /**
     * Holds recovery password then new vault password, with the same prepare and consume-once
     * rules as the export pair.
     */
    private var pendingRecoveryKitImport: Pair<String, String>? = null

    /**
     * All four coroutines below run in viewModelScope and end when the ViewModel is cleared.
     */
    init {
        viewModelScope.launch {
            // The session is restored before the check, so the profile and items load at start
            // only if the vault is already unlocked and auth is Ready once restoreSession returns.
            container.telegramRepository.restoreSession()
            if (container.vaultRepository.status.value is VaultStatus.Unlocked &&
                container.telegramRepository.authState.value == TelegramAuthState.Ready
            ) {
                refreshTelegramProfile()
                refreshDriveItems()
            }
        }

        viewModelScope.launch {
            // Reduces the two flows to one flag that is true only when the vault is Unlocked and
            // auth is Ready. distinctUntilChanged passes only real transitions to
            // ReadyStateCollector.
            combine(container.vaultRepository.status, container.telegramRepository.authState) { vaultStatus, authState ->
                vaultStatus is VaultStatus.Unlocked && authState == TelegramAuthState.Ready
            }
                .distinctUntilChanged()
                // Buffered, so a change out of ready and back while the collector still runs is
                // not lost to the state flows' conflation.
                .buffer()
                .collect(ReadyStateCollector(this@MainViewModel))
        }
        viewModelScope.launch {
            // runUnlockBusy can leave telegramSessionRestoring set. Because uiState ORs that flag
            // with the live state, the flag must be cleared here once auth leaves Restoring, or
            // the indicator would stay on.
            container.telegramRepository.authState.collect { authState ->
                if (authState != TelegramAuthState.Restoring) {
                    _uiState.update { it.copy(telegramSessionRestoring = false) }
                }
            }
        }
        viewModelScope.launch {
            var lastCompletedUploadAt = 0L
            var delayedCompletedRefreshJob: Job? = null
            container.uploadCoordinator.queue.collect { queue ->
                if (queue.any { it.isActive } || queue.none { it.uploadState == UploadQueueState.COMPLETED }) {
                    return@collect
                }
                val now = SystemClock.elapsedRealtime()
                // Throttle on elapsed time since boot. A completion seen at 10,000 ms sets the
                // mark; one at 11,000 ms is skipped because 1,000 < 2,500; one at 13,000 ms
                // proceeds.
                if (now - lastCompletedUploadAt < TELEGRAM_COMPLETION_REFRESH_DELAY_MS) {
                    return@collect
                }
                lastCompletedUploadAt = now
                // Immediate forced remote refresh. If another refresh holds the mutex, tryLock
                // makes this call return without refreshing.
                refreshDriveItems(loadCachedFirst = false, forceRemote = true)
                // Only one delayed refresh is pending at a time; a newer completion restarts the
                // 2.5 s wait.
                delayedCompletedRefreshJob?.cancel()
                // Telegram may need a moment before the finished upload is listed.
                delayedCompletedRefreshJob = launch {
                    delay(TELEGRAM_COMPLETION_REFRESH_DELAY_MS)
                    refreshDriveItems(loadCachedFirst = false, forceRemote = true)
                    delayedCompletedRefreshJob = null
                }
            }
        }
    }

    /**
     * Both getters return container objects typed as SmartStreamingCache: this one the data source
     * factory, the next one the cache.
     */
    fun getStreamingDataSourceFactory(): SmartStreamingCache = container.streamingDataSourceFactory

    fun getStreamingCache(): SmartStreamingCache = container.streamingCache

    fun selectTab(tab: MainTab) {
        _uiState.update { it.copy(selectedTab = tab) }
    }

    fun returnToHome() {
        _uiState.update { it.copy(selectedTab = MainTab.Home) }
    }

    /**
     * The mismatch check runs before any busy state, so a typo only shows a message.
     */
    fun setupVault(password: String, confirmation: String) {
        if (password != confirmation) {
            showMessage("Passwords do not match.")
            return
        }

        // The string this block returns becomes the status message through runBusy. restoreSession
        // runs only after the vault exists.
        runBusy {
            container.vaultRepository.setup(password.toCharArray())
            container.telegramRepository.restoreSession()
            // The block runs on IO inside runBusy, so the state write switches to Main.
            withContext(Dispatchers.Main) {
                _uiState.update { it.copy(telegramSetupOverride = null) }
            }
            "Vault created. Step 2: save your Telegram API ID and API Hash once."
        }
    }

    /**
     * Stores the trimmed number and clears any edit override. Nothing is sent to Telegram here.
     */
    fun rememberTelegramPhone(phoneNumber: String) {
        val normalizedPhone = phoneNumber.trim()
        if (normalizedPhone.isBlank()) {
            showMessage("Enter your Telegram phone number.")
            return
        }

        _uiState.update {
            it.copy(
                submittedPhoneNumber = normalizedPhone,
                telegramSetupOverride = null,
                message = null,
            )
        }
    }

    /**
     * The override picks which setup step the UI reopens; successful submits reset it to null.
     */
    fun beginEditTelegramPhone() {
        _uiState.update { it.copy(telegramSetupOverride = TelegramSetupOverride.Phone, message = null) }
    }

    fun beginEditTelegramApi() {
        _uiState.update { it.copy(telegramSetupOverride = TelegramSetupOverride.Api, message = null) }
    }

    /**
     * Checks run in a fixed order and the first failure is the only message shown. A password
     * mismatch together with an API ID of "12a" reports the mismatch; matching passwords with
     * "12a" report that the API ID must be a number.
     */
    fun setupVaultWithTelegram(
        password: String,
        confirmation: String,
        apiId: String,
        apiHash: String,
        phoneNumber: String,
    ) {
        val parsedApiId = apiId.toIntOrNull()
        val normalizedPhone = phoneNumber.trim()
        if (password != confirmation) {
            showMessage("Passwords do not match.")
            return
        }
        if (parsedApiId == null) {
            showMessage("API ID must be a number.")
            return
        }
        if (apiHash.isBlank()) {
            showMessage("API Hash is required.")
            return
        }
        if (normalizedPhone.isBlank()) {
            showMessage("Enter your Telegram phone number.")
            return
        }

        runBusy {
            // The vault is set up before the credentials are submitted, and the hash is trimmed on
            // the way in.
            container.vaultRepository.setup(password.toCharArray())
            container.telegramRepository.submitApiCredentials(
                TelegramApiCredentials(
                    apiId = parsedApiId,
                    apiHash = apiHash.trim(),
                )
            )
            withContext(Dispatchers.Main) {
                // The phone is stored even when it is not sent yet, so a later submitTelegramApi
                // can send it.
                _uiState.update { it.copy(submittedPhoneNumber = normalizedPhone, telegramSetupOverride = null) }
            }

            // The code is only requested if Telegram already asks for a phone right after the
            // credentials are accepted; otherwise the user continues login by hand.
            if (container.telegramRepository.authState.value == TelegramAuthState.NeedsPhoneNumber) {
                container.telegramRepository.submitPhoneNumber(normalizedPhone)
                "Vault created, API credentials saved, and Telegram code requested."
            } else {
                "Vault created and API credentials saved. Continue Telegram login."
            }
        }
    }

    fun unlockVault(password: String) {
        // The password is checked through unlockVaultPasswordOrThrow, so any unlock failure
        // surfaces as the fixed incorrect-password message.
        runUnlockBusy(successMessage = "Vault unlocked.", unlockFailureMessage = VAULT_UNLOCK_FAILED_MESSAGE) {
            unlockAndRestoreSession { unlockVaultPasswordOrThrow(password) }
        }
    }

    /**
     * Runs at once on the caller's thread. It clears the listed items and the refreshing flag,
     * while the status change reaches uiState through the vault flow.
     */
    fun lockVault() {
        container.vaultRepository.lock()
        _uiState.update {
            it.copy(
                driveItems = emptyList(),
                driveRefreshing = false,
                message = "App locked.",
            )
        }
    }

    fun unlockWithBiometric() {
        // The fingerprint-specific message is used only if the vault is still locked after the
        // failure; see runUnlockBusy.
        runUnlockBusy(
            successMessage = "Vault unlocked with fingerprint.",
            unlockFailureMessage = "Could not unlock with fingerprint. Try again or use your vault password.",
        ) {
            unlockAndRestoreSession { container.vaultRepository.unlockWithKeystore() }
        }
    }

    fun setBiometricUnlockEnabled(enabled: Boolean, vaultPassword: String) {
        // Only enabling needs the vault password; disabling passes whatever was entered, blank
        // included.
        if (enabled && vaultPassword.isBlank()) {
            showMessage("Enter your vault password to enable fingerprint unlock.")
            return
        }

        runBusy {
            applyBiometricUnlockEnabled(enabled, vaultPassword)
        }
    }

    fun changePassphrase(currentPassword: String, newPassword: String, confirmation: String) {
        if (newPassword != confirmation) {
            showMessage("Passwords do not match.")
            return
        }

        runBusy {
            // The current password is verified first, so a wrong one fails with the fixed message
            // before changePassphrase is reached.
            unlockVaultPasswordOrThrow(currentPassword)
            container.vaultRepository.changePassphrase(currentPassword.toCharArray(), newPassword.toCharArray())
            "Vault password changed."
        }
    }

    /**
     * Does not use runBusy, because after the wipe it replaces the whole state instead of patching
     * it.
     */
    fun wipeLocalData() {
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, message = null) }
            val message = try {
                withContext(Dispatchers.IO) {
                    wipeAllLocalData()
                }
                "Factory reset complete. Local vault, Telegram session, TDLib cache, and transfer files were wiped."
            } catch (error: Throwable) {
                error.message ?: "Wipe failed."
            }
            // Start over from a fresh state after the wipe.
            _uiState.value = AppUiState(
                vaultStatus = container.vaultRepository.status.value,
                telegramAuthState = container.telegramRepository.authState.value,
                message = message,
            )
        }
    }

    fun clearAllCache() {
        // Refused while any upload is active; the check reads the coordinator directly, not
        // uiState.
        if (container.uploadCoordinator.queue.value.any { it.isActive }) {
            showMessage("Wait for active uploads to finish or pause them before clearing cache.")
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, message = null) }
            val message = try {
                val freedBytes = withContext(Dispatchers.IO) {
                    container.clearAllCache()
                }
                // Example: 1,536 freed bytes give "Cleared 1.5 KB of cache…". Zero or less gives
                // the message without a size.
                if (freedBytes > 0L) {
                    "Cleared ${freedBytes.toReadableCacheBytes()} of cache. Vault, Telegram login, cloud files, and file access were kept."
                } else {
                    "Cache cleared. Vault, Telegram login, cloud files, and file access were kept."
                }
            } catch (error: Throwable) {
                error.message ?: "Could not clear cache."
            }
            // The preview and its cache entries are dropped because the cache they point into has
            // just been cleared.
            _uiState.update {
                it.copy(
                    activePreview = null,
                    activePreviewTitle = null,
                    activePreviewMimeType = "",
                    activePreviewThumbnailMimeType = "",
                    activePreviewThumbnailBytesBase64 = "",
                    previewCache = emptyMap(),
                    busy = false,
                    message = message,
                )
            }
        }
    }

    fun exportRecoveryKit(destinationUri: Uri, recoveryPassword: String, vaultPassword: String) {
        // Blank vault password is checked before recovery password length; the message's 8 matches
        // MIN_RECOVERY_PASSWORD_LENGTH.
        if (vaultPassword.isBlank()) {
            showMessage("Enter your vault password to export a recovery kit.")
            return
        }
        if (recoveryPassword.length < MIN_RECOVERY_PASSWORD_LENGTH) {
            showMessage("Use at least 8 characters for the recovery password.")
            return
        }

        runBusy {
            // Re-verifies the vault password before export, so a wrong password never reaches
            // exportRecoveryKit.
            unlockVaultPasswordOrThrow(vaultPassword)
            container.exportRecoveryKit(destinationUri, recoveryPassword.toCharArray())
            "Recovery kit exported. Keep it private; it can restore access to encrypted Telegram files."
        }
    }

    /**
     * Needs no current vault password. The recovery password must be at least 8 characters and the
     * new vault password at least 6, matching the constants below.
     */
    fun importRecoveryKit(sourceUri: Uri, recoveryPassword: String, newVaultPassword: String) {
        if (recoveryPassword.length < MIN_RECOVERY_PASSWORD_LENGTH) {
            showMessage("Recovery password must be at least 8 characters.")
            return
        }
        if (newVaultPassword.length < MIN_VAULT_PASSWORD_LENGTH) {
            showMessage("Use at least 6 characters for the new vault password.")
            return
        }

        runBusy {
            container.importRecoveryKit(
                sourceUri = sourceUri,
                recoveryPassword = recoveryPassword.toCharArray(),
                newVaultPassword = newVaultPassword.toCharArray(),
            )
            // After import, the session is restored, folders are rebuilt from an empty item list
            // and the shown items are cleared, so nothing from before the import remains listed.
            container.telegramRepository.restoreSession()
            refreshDriveFolders(emptyList())
            withContext(Dispatchers.Main) {
                _uiState.update { it.copy(driveItems = emptyList()) }
            }
            "Recovery kit imported. Log in to Telegram again, then TeleNav will scan and decrypt your uploaded files."
        }
    }

    fun submitTelegramApi(apiId: String, apiHash: String) {
        val parsedApiId = apiId.toIntOrNull()
        if (parsedApiId == null) {
            showMessage("API ID must be a number.")
            return
        }

        // A blank hash falls back to the saved one, so the user can change only the API ID. For
        // example, ID "12345" with an empty hash reuses the stored hash; with nothing stored the
        // call stops with "API Hash is required."
        val resolvedHash = apiHash.trim().ifBlank {
            container.telegramRepository.savedApiCredentials?.apiHash.orEmpty()
        }
        if (resolvedHash.isBlank()) {
            showMessage("API Hash is required.")
            return
        }

        runBusy {
            container.telegramRepository.submitApiCredentials(
                TelegramApiCredentials(
                    apiId = parsedApiId,
                    apiHash = resolvedHash,
                )
            )
            withContext(Dispatchers.Main) {
                _uiState.update { it.copy(savedTelegramApiId = parsedApiId.toString(), telegramSetupOverride = null) }
            }
            // Reads the writable state, not uiState, so only a number typed or submitted in this
            // session is sent, never the saved fallback that uiState shows.
            val savedPhone = _uiState.value.submittedPhoneNumber
            if (savedPhone.isNotBlank() && container.telegramRepository.authState.value == TelegramAuthState.NeedsPhoneNumber) {
                container.telegramRepository.submitPhoneNumber(savedPhone)
                "Telegram API saved. Waiting for Telegram to send the code."
            } else {
                "Telegram API credentials updated."
            }
        }
    }

    fun submitPhoneNumber(phoneNumber: String) {
        val normalizedPhone = phoneNumber.trim()
        if (normalizedPhone.isBlank()) {
            showMessage("Enter your Telegram phone number.")
            return
        }

        // The number is stored before the credentials check, so the early return below still keeps
        // it for submitTelegramApi.
        _uiState.update { it.copy(submittedPhoneNumber = normalizedPhone, telegramSetupOverride = null) }
        // With no saved credentials and auth waiting for them, nothing is sent and the user is
        // pointed to the API step.
        if (!container.telegramRepository.hasSavedApiCredentials() &&
            container.telegramRepository.authState.value == TelegramAuthState.NeedsApiCredentials
        ) {
            showMessage("Phone number saved. Next, enter your Telegram API ID and API Hash.")
            return
        }

        runBusy {
            container.telegramRepository.submitPhoneNumber(normalizedPhone)
            "Telegram account phone submitted. Waiting for Telegram to send the code."
        }
    }

    fun submitOtp(code: String) {
        runBusy {
            // The code is passed on exactly as entered, without trimming.
            container.telegramRepository.submitOtpCode(code)
            "OTP submitted. Telegram will finish login or ask for your 2FA password."
        }
    }

    fun resendOtp() {
        // Reads uiState, so the saved phone number from the repository counts here when nothing
        // was typed.
        val phoneNumber = uiState.value.submittedPhoneNumber.trim()
        if (phoneNumber.isBlank()) {
            // With no number at all, the UI is sent back to the phone step instead of failing.
            _uiState.update {
                it.copy(
                    telegramSetupOverride = TelegramSetupOverride.Phone,
                    message = "Enter your Telegram phone number again.",
                )
            }
            return
        }
        if (!container.telegramRepository.hasSavedApiCredentials()) {
            showMessage("Save your Telegram API ID and API Hash before requesting another code.")
            return
        }

        _uiState.update { it.copy(submittedPhoneNumber = phoneNumber, telegramSetupOverride = null) }
        runBusy {
            container.telegramRepository.submitPhoneNumber(phoneNumber)
            "Telegram code sent again. Use the latest code you receive."
        }
    }

    fun submitTwoFactorPassword(password: String) {
        runBusy {
            container.telegramRepository.submitTwoFactorPassword(password)
            "2FA password submitted."
        }
    }

    fun logoutTelegram() {
        runBusy {
            container.telegramRepository.logout()
            "Telegram session cleared. Saved API credentials are kept for the next login."
        }
    }

    fun upload(uri: Uri, folderId: String) {
        uploadMany(listOf(uri), folderId)
    }

    fun uploadMany(uris: List<Uri>, folderId: String) {
        // The auth check comes before the empty check, so even an empty list redirects to Telegram
        // setup when login is not finished.
        if (uiState.value.telegramAuthState != TelegramAuthState.Ready) {
            requireTelegramSetup()
            return
        }
        if (uris.isEmpty()) return

        viewModelScope.launch {
            // busy is not raised; progress comes from the upload queue through uiState.
            _uiState.update { it.copy(message = null) }
            val message = try {
                val tasks = withContext(Dispatchers.IO) {
                    enqueueUploads(uris, folderId)
                }
                // One task names the file; any other count reports the number of tasks returned.
                if (tasks.size == 1) {
                    "${tasks.first().fileName} queued for upload."
                } else {
                    "${tasks.size} files queued for upload."
                }
            } catch (error: Throwable) {
                error.message ?: "Could not queue upload."
            }
            _uiState.update { it.copy(message = message) }
        }
    }

    /**
     * These four delegate to the coordinator; the results reach the UI through the queue flow
     * combined into uiState.
     */
    fun pauseUpload(uploadId: String) {
        container.uploadCoordinator.pause(uploadId)
    }

    fun resumeUpload(uploadId: String) {
        container.uploadCoordinator.resume(uploadId)
    }

    fun retryUpload(uploadId: String) {
        container.uploadCoordinator.retryFailed(uploadId)
    }

    fun cancelUpload(uploadId: String) {
        container.uploadCoordinator.cancel(uploadId)
    }

    fun createFolder(name: String) {
        runBusy {
            val folder = container.transferRepository.createDriveFolder(name)
            // Folders are rebuilt from the current items after creation so the new folder appears
            // at once.
            refreshDriveFolders(_uiState.value.driveItems)
            "Folder ${folder.name} is ready."
        }
    }

    /**
     * Switches to the Telegram tab and explains why, for actions that need a finished login.
     */
    fun requireTelegramSetup() {
        _uiState.update {
            it.copy(
                selectedTab = MainTab.Telegram,
                message = "Finish Telegram login before uploading. API credentials are app credentials; Telegram still needs account login.",
            )
        }
    }

    fun refreshGallery() {
        if (uiState.value.telegramAuthState != TelegramAuthState.Ready) {
            requireTelegramSetup()
            return
        }

        // Forces a remote listing; it is dropped if a refresh already holds the mutex.
        viewModelScope.launch {
            refreshDriveItems(loadCachedFirst = false, forceRemote = true)
        }
    }

    fun saveDecryptedCopy(recordId: String, destinationUri: Uri) {
        runBusy {
            // Whatever the repository reports as message becomes the status text.
            container.transferRepository.saveDecryptedCopy(recordId, destinationUri).message
        }
    }

    fun saveDecryptedCopyToAppFolder(recordId: String) {
        runBusy {
            container.transferRepository.saveDecryptedCopyToAppFolder(recordId).message
        }
    }

    fun deleteDriveItems(recordIds: Collection<String>) {
        // Ids are trimmed, blanks dropped and duplicates merged: [" a", "a", ""] becomes {"a"}. An
        // empty set returns before the auth check.
        val uniqueRecordIds = recordIds.map { it.trim() }.filter { it.isNotBlank() }.toSet()
        if (uniqueRecordIds.isEmpty()) return
        if (uiState.value.telegramAuthState != TelegramAuthState.Ready) {
            requireTelegramSetup()
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, message = null) }
            val result = try {
                // Under the refresh lock, so a refresh that read the list before the delete cannot
                // publish it afterwards.
                driveRefreshMutex.withLock {
                    withContext(Dispatchers.IO) {
                        container.transferRepository.deleteDriveItems(uniqueRecordIds)
                    }
                }
            } catch (error: Throwable) {
                // A thrown error becomes a failed result, so both paths share the handling below.
                TransferResult(ok = false, message = error.message ?: "Delete failed.")
            }

            if (result.ok) {
                // Stops a preview load whose item was just deleted.
                if (uniqueRecordIds.contains(_uiState.value.activePreviewRecordId)) {
                    activePreviewJob?.cancel()
                    activePreviewJob = null
                }
                // Preview fields are cleared only when the previewed item was deleted;
                // activePreview is matched on its own recordId. Deleted ids also leave the item
                // list and the preview cache.
                _uiState.update { state ->
                    state.copy(
                        driveItems = state.driveItems.filterNot { it.id in uniqueRecordIds },
                        activePreviewRecordId = if (state.activePreviewRecordId in uniqueRecordIds) "" else state.activePreviewRecordId,
                        activePreviewTitle = if (state.activePreviewRecordId in uniqueRecordIds) null else state.activePreviewTitle,
                        activePreviewMimeType = if (state.activePreviewRecordId in uniqueRecordIds) "" else state.activePreviewMimeType,
                        activePreviewThumbnailMimeType = if (state.activePreviewRecordId in uniqueRecordIds) "" else state.activePreviewThumbnailMimeType,
                        activePreviewThumbnailBytesBase64 = if (state.activePreviewRecordId in uniqueRecordIds) "" else state.activePreviewThumbnailBytesBase64,
                        activePreview = if (state.activePreview?.recordId in uniqueRecordIds) null else state.activePreview,
                        previewCache = state.previewCache.filterKeys { it !in uniqueRecordIds },
                        busy = false,
                        message = result.message,
                    )
                }
                // Folders are rebuilt from the remaining items so counts match the list.
                refreshDriveFolders(_uiState.value.driveItems)
            } else {
                _uiState.update { it.copy(busy = false, message = result.message) }
            }
        }
    }

    /**
     * A cached preview is reused only if it can stream or its file still exists. Otherwise the
     * title, type and thumbnail come from the item's metadata while a new load runs.
     */
    fun previewFile(recordId: String) {
        activePreviewJob?.cancel()
        val currentItem = _uiState.value.driveItems.firstOrNull { it.id == recordId }
        val cached = _uiState.value.previewCache[recordId]
        if (cached != null && (cached.canStream || cached.file.exists())) {
            _uiState.update {
                it.copy(
                    activePreviewRecordId = recordId,
                    activePreview = cached,
                    activePreviewTitle = currentItem?.metadata?.originalFilename ?: cached.displayName,
                    activePreviewMimeType = cached.mimeType,
                    activePreviewThumbnailMimeType = currentItem?.metadata?.previewMimeType?.takeIf(String::isNotBlank) ?: cached.thumbnailMimeType,
                    activePreviewThumbnailBytesBase64 = currentItem?.metadata?.previewBytesBase64?.takeIf(String::isNotBlank) ?: cached.thumbnailBytesBase64,
                )
            }
            return
        }
        _uiState.update {
            it.copy(
                activePreviewRecordId = recordId,
                activePreview = null,
                activePreviewTitle = currentItem?.metadata?.originalFilename ?: "Preview",
                activePreviewMimeType = currentItem?.metadata?.mimeType.orEmpty(),
                activePreviewThumbnailMimeType = currentItem?.metadata?.previewMimeType.orEmpty(),
                activePreviewThumbnailBytesBase64 = currentItem?.metadata?.previewBytesBase64.orEmpty(),
            )
        }
        activePreviewJob = viewModelScope.launch {
            try {
                val preview = withContext(Dispatchers.IO) {
                    preparePreviewFile(recordId)
                }
                // Same usability test as the cache hit. A usable result is shown and cached;
                // anything else only raises a message.
                if (preview.canStream || preview.file.exists()) {
                    _uiState.update {
                        it.copy(
                            activePreviewRecordId = recordId,
                            activePreviewTitle = currentItem?.metadata?.originalFilename ?: preview.displayName,
                            activePreviewMimeType = preview.mimeType,
                            activePreviewThumbnailMimeType = currentItem?.metadata?.previewMimeType?.takeIf(String::isNotBlank) ?: preview.thumbnailMimeType,
                            activePreviewThumbnailBytesBase64 = currentItem?.metadata?.previewBytesBase64?.takeIf(String::isNotBlank) ?: preview.thumbnailBytesBase64,
                            activePreview = preview,
                            previewCache = it.previewCache.withPreview(recordId, preview),
                        )
                    }
                } else {
                    _uiState.update { it.copy(message = "Preview file missing.") }
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown so a preview replaced or closed ends quietly instead of
                // showing an error.
                if (error is CancellationException) throw error
                _uiState.update { it.copy(message = error.message ?: "Preview failed.") }
            }
        }
    }

    /**
     * Marks the local original stale, drops its cache entry and active preview, then calls
     * previewFile. With the cache entry gone, previewFile takes the load path.
     */
    fun handleLocalPlaybackError(recordId: String) {
        if (recordId.isBlank()) {
            return
        }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                container.transferRepository.markLocalOriginalStale(recordId)
            }
            _uiState.update {
                it.copy(
                    previewCache = it.previewCache.filterKeys { key -> key != recordId },
                    activePreview = if (it.activePreview?.recordId == recordId) null else it.activePreview,
                )
            }
            previewFile(recordId)
        }
    }

    fun warmPreview(recordId: String) {
        val state = _uiState.value
        if (recordId in state.previewCache) return
        if (state.driveRefreshing) return
        // Every early exit after this point removes the id again, so a skipped item can be warmed
        // on a later call.
        if (!warmingPreviewIds.add(recordId)) return
        val item = state.driveItems.firstOrNull { it.id == recordId } ?: run {
            warmingPreviewIds.remove(recordId)
            return
        }
        // Only images, video and audio are warmed.
        val isImage = item.metadata.mimeType.startsWith("image/")
        val isStreamableMedia = item.metadata.mimeType.startsWith("video/") || item.metadata.mimeType.startsWith("audio/")
        if (!isImage && !isStreamableMedia) {
            warmingPreviewIds.remove(recordId)
            return
        }
        // An image whose metadata already carries thumbnail bytes is skipped.
        if (isImage && item.metadata.previewBytesBase64.isNotBlank()) {
            warmingPreviewIds.remove(recordId)
            return
        }
        // Images over 4 MiB (4,194,304 bytes) are skipped; a 5 MB photo is not warmed, while a
        // video of any size is.
        if (isImage && item.metadata.originalSize > MAX_BACKGROUND_IMAGE_WARM_BYTES) {
            warmingPreviewIds.remove(recordId)
            return
        }
        viewModelScope.launch {
            try {
                // acquire sits inside the outer try, so a cancellation while waiting still reaches
                // the finally that removes the id. release is in the inner finally, which runs
                // only after acquire succeeded.
                previewWarmSemaphore.acquire()
                try {
                    val preview = withContext(Dispatchers.IO) {
                        preparePreviewFile(recordId)
                    }
                    // Warm results only go into the cache; they never become the active preview.
                    _uiState.update { current ->
                        current.copy(
                            previewCache = current.previewCache.withPreview(recordId, preview),
                        )
                    }
                } finally {
                    previewWarmSemaphore.release()
                }
            } catch (error: Throwable) {
                // Cache warming is opportunistic.
            } finally {
                warmingPreviewIds.remove(recordId)
            }
        }
    }

    /**
     * State is cleared before the job is cancelled, so a load finishing in between is still
     * cleared.
     */
    fun closePreview() {
        _uiState.update {
            it.copy(
                activePreviewRecordId = "",
                activePreviewTitle = null,
                activePreviewMimeType = "",
                activePreviewThumbnailMimeType = "",
                activePreviewThumbnailBytesBase64 = "",
                activePreview = null,
            )
        }
        activePreviewJob?.cancel()
        activePreviewJob = null
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    fun reportMessage(message: String) {
        showMessage(message)
    }

    fun prepareRecoveryKitExport(recoveryPassword: String, vaultPassword: String) {
        pendingRecoveryKitExport = recoveryPassword to vaultPassword
    }

    /**
     * Returns the pair once; a second call gives null until prepareRecoveryKitExport runs again.
     */
    fun consumePendingRecoveryKitExport(): Pair<String, String>? =
        pendingRecoveryKitExport.also { pendingRecoveryKitExport = null }

    fun clearPendingRecoveryKitExport() {
        pendingRecoveryKitExport = null
    }

    fun prepareRecoveryKitImport(recoveryPassword: String, newVaultPassword: String) {
        pendingRecoveryKitImport = recoveryPassword to newVaultPassword
    }

    /**
     * Same one-shot hand-off as the export pair.
     */
    fun consumePendingRecoveryKitImport(): Pair<String, String>? =
        pendingRecoveryKitImport.also { pendingRecoveryKitImport = null }

    fun clearPendingRecoveryKitImport() {
        pendingRecoveryKitImport = null
    }

    /**
     * Returns at once when the vault is locked or another refresh holds the lock. Example: with
     * loadCachedFirst true, nothing shown and 20 cached items, the 20 are published with
     * refreshing on, the first batch is skipped and the full listing runs without forceRemote.
     * With loadCachedFirst false, the cache is skipped, the first batch runs if the list is empty,
     * and the full listing is forced remote.
     */
    internal suspend fun refreshDriveItems(loadCachedFirst: Boolean = true, forceRemote: Boolean = false) {
        if (container.vaultRepository.status.value !is VaultStatus.Unlocked) {
            return
        }
        if (!driveRefreshMutex.tryLock()) {
            return
        }
        try {
            withContext(Dispatchers.Main) {
                _uiState.update { it.copy(driveRefreshing = true) }
            }
            if (loadCachedFirst && _uiState.value.driveItems.isEmpty()) {
                val cachedItems = container.transferRepository.listCachedDriveItems()
                if (cachedItems.isNotEmpty()) {
                    publishDriveItems(cachedItems, driveRefreshing = true)
                }
            }
            if (_uiState.value.driveItems.isEmpty()) {
                // The quick first listing, called with FAST_INITIAL_SYNC_MANIFESTS, runs only
                // while nothing is shown yet and keeps the refreshing flag on.
                val firstBatchItems = container.transferRepository.listDriveItems(FAST_INITIAL_SYNC_MANIFESTS)
                if (firstBatchItems.isNotEmpty()) {
                    publishDriveItems(firstBatchItems, driveRefreshing = true)
                }
            }
            val items = container.transferRepository.listDriveItems(
                forceRemote = forceRemote || !loadCachedFirst,
            )
            publishDriveItems(items, driveRefreshing = false)
        } catch (error: Throwable) {
            // Cancellation is rethrown; any other error becomes one generic message.
            if (error is CancellationException) throw error
            withContext(Dispatchers.Main) {
                showMessage("Could not refresh Telegram files.")
            }
        } finally {
            // Not cancellable, so a cancelled refresh still unlocks and later refreshes run.
            withContext(NonCancellable) {
                // The refreshing flag is cleared before the unlock, so a refresh that starts next
                // sets it again afterwards.
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(driveRefreshing = false) }
                }
                driveRefreshMutex.unlock()
            }
        }
    }

    private suspend fun publishDriveItems(items: List<DriveItem>, driveRefreshing: Boolean) {
        // Folders are derived from the same list in the same step, so items and folders never come
        // from different listings.
        val folders = container.transferRepository.listDriveFolders(items)
        withContext(Dispatchers.Main) {
            _uiState.update {
                it.copy(
                    driveItems = items,
                    driveFolders = folders,
                    driveRefreshing = driveRefreshing,
                )
            }
        }
    }

    internal suspend fun refreshTelegramProfile() {
        val profile = container.telegramRepository.getCurrentProfile()
        withContext(Dispatchers.Main) {
            _uiState.update { it.copy(telegramProfile = profile) }
        }
    }

    internal suspend fun refreshDriveFolders(items: List<DriveItem>) {
        // Skipped while locked.
        if (container.vaultRepository.status.value !is VaultStatus.Unlocked) {
            return
        }
        val folders = container.transferRepository.listDriveFolders(items)
        withContext(Dispatchers.Main) {
            _uiState.update { it.copy(driveFolders = folders) }
        }
    }

    /**
     * The block's returned string becomes the message. On any error the message is the error's
     * text or a fallback, and busy is cleared on both paths.
     */
    private fun runBusy(block: suspend () -> String) {
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, message = null) }
            try {
                val message = withContext(Dispatchers.IO) { block() }
                _uiState.update { it.copy(message = message, busy = false) }
            } catch (error: Throwable) {
                _uiState.update {
                    it.copy(
                        message = error.message ?: "Operation failed.",
                        busy = false,
                    )
                }
            }
        }
    }

    private fun runUnlockBusy(
        successMessage: String,
        unlockFailureMessage: String,
        unlock: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            // The restoring flag is raised before the unlock so the UI shows restoring at once.
            _uiState.update { it.copy(telegramSessionRestoring = true, busy = true, message = null) }
            val message = try {
                withContext(Dispatchers.IO) { unlock() }
                successMessage
            } catch (error: Throwable) {
                _uiState.update { it.copy(telegramSessionRestoring = false) }
                // If the vault did unlock, the failure came from a later step such as session
                // restore, so that error's own text is shown; otherwise the caller's unlock
                // failure message is shown.
                if (container.vaultRepository.status.value is VaultStatus.Unlocked) {
                    error.message ?: "Operation failed."
                } else {
                    unlockFailureMessage
                }
            }
            // The flag stays on only if the vault is unlocked and auth is still Restoring; the
            // init collector clears it once auth moves on.
            val restoringTelegram = container.vaultRepository.status.value is VaultStatus.Unlocked &&
                container.telegramRepository.authState.value == TelegramAuthState.Restoring
            _uiState.update { state ->
                state.copy(
                    telegramSessionRestoring = restoringTelegram,
                    busy = false,
                    message = message,
                )
            }
        }
    }

    private fun showMessage(message: String) {
        _uiState.update { it.copy(message = message) }
    }

    /**
     * Any unlock failure is replaced by one IllegalArgumentException with the fixed message; the
     * original error is discarded.
     */
    internal suspend fun unlockVaultPasswordOrThrow(password: String) {
        try {
            container.vaultRepository.unlock(password.toCharArray())
        } catch (error: Throwable) {
            throw IllegalArgumentException(VAULT_UNLOCK_FAILED_MESSAGE)
        }
    }

    /**
     * PREPARING and QUEUED map to Preparing, UPLOADING to Uploading and COMPLETING to Finalizing;
     * every other state falls back to Uploading.
     */
    private fun UploadQueueItem.toTransferProgress(): TransferProgress =
        TransferProgress(
            fileName = fileName,
            stage = when (uploadState) {
                UploadQueueState.PREPARING,
                UploadQueueState.QUEUED -> TransferStage.Preparing
                UploadQueueState.UPLOADING -> TransferStage.Uploading
                UploadQueueState.COMPLETING -> TransferStage.Finalizing
                else -> TransferStage.Uploading
            },
            completedChunks = completedChunks,
            totalChunks = totalChunks,
            processedBytes = uploadedBytes,
            totalBytes = totalBytes,
            overallFraction = fraction,
        )

    /**
     * Copies into a LinkedHashMap, which keeps insertion order. Removing and reinserting moves the
     * id to the newest end, and the oldest entries are evicted above 64. Adding a 65th id drops
     * the oldest; re-adding an existing id only moves it.
     */
    internal fun Map<String, TransferPreview>.withPreview(recordId: String, preview: TransferPreview): Map<String, TransferPreview> {
        val next = LinkedHashMap(this)
        next.remove(recordId)
        next[recordId] = preview
        while (next.size > MAX_PREVIEW_CACHE_ENTRIES) {
            val oldestKey = next.keys.firstOrNull() ?: break
            next.remove(oldestKey)
        }
        return next
    }

    /**
     * Divides by 1024 until the value is under 1024 or GB is reached: 1,572,864 becomes 1,536 KB,
     * then 1.5 MB. Values under 1024 print as whole bytes, such as "512 B", and Locale.US keeps
     * the decimal point a dot.
     */
    private fun Long.toReadableCacheBytes(): String {
        val units = arrayOf("B", "KB", "MB", "GB")
        var value = this.toDouble()
        var unitIndex = 0
        while (value >= 1024.0 && unitIndex < units.lastIndex) {
            value /= 1024.0
            unitIndex++
        }
        return if (unitIndex == 0) {
            "${this} ${units[unitIndex]}"
        } else {
            String.format(Locale.US, "%.1f %s", value, units[unitIndex])
        }
    }

    private companion object {
        private const val HD_IMAGE_PRELOAD_DELAY_MS = 1_000L
        private const val FAST_INITIAL_SYNC_MANIFESTS = 60
        private const val MAX_PREVIEW_CACHE_ENTRIES = 64
        /**
         * 4 MiB ceiling for images warmed in the background.
         */
        private const val MAX_BACKGROUND_IMAGE_WARM_BYTES = 4L * 1024L * 1024L
        private const val MAX_PARALLEL_GALLERY_PREVIEW_WARMS = 1
        /**
         * Used both as the throttle window between completion refreshes and as the delay before
         * the second refresh.
         */
        private const val TELEGRAM_COMPLETION_REFRESH_DELAY_MS = 2_500L
        /**
         * Shared by export and import; both messages hardcode the same 8.
         */
        private const val MIN_RECOVERY_PASSWORD_LENGTH = 8
        private const val MIN_VAULT_PASSWORD_LENGTH = 6
        private const val VAULT_UNLOCK_FAILED_MESSAGE = "Incorrect vault password. Please try again."
    }
}
