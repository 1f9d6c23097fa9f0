/*
 * Adapts a TDLib client manager to the Telegram repository interface. It publishes the sign-in
 * state as a flow and refuses remote operations unless that state is Ready. It keeps the API
 * credentials and phone number in secure storage, encrypted with AES-GCM under the vault key.
 * Sign-in moves from API credentials through configureTdLib to phone, OTP and 2FA, and the client
 * manager pushes each next state through the callback given to configure. Saved values read as
 * null while the vault is locked, so saving, loading and configuring all need an unlocked vault.
 */
package com.zallaro.data.telegram

import com.zallaro.data.crypto.AesGcmCryptoEngine
import com.zallaro.data.crypto.models.EncryptedPayload
import com.zallaro.data.secure.SecureStorage
import com.zallaro.data.secure.VaultRepository
import com.zallaro.data.secure.VaultStatus
import com.zallaro.util.Base64Codec
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class TdLibTelegramRepository(
    private val tdLibClientManager: TdLibClientManager,
    private val vaultRepository: VaultRepository,
    private val secureStorage: SecureStorage
) : TelegramRepository {
    /**
     * Starts as NeedsApiCredentials or Unavailable, depending on whether the native binding is
     * present at construction. After that, both this class and the configure callback write to it.
     */
    private val _authState = MutableStateFlow(initialState())
    override val authState: StateFlow<TelegramAuthState> = _authState.asStateFlow()

    /**
     * If the credentials can't be read (nothing is stored, the vault is locked or decryption
     * fails), the state resets to initial. Otherwise Restoring is set first, because
     * configureTdLib checks for it to tell a restore from a fresh setup.
     */
    override suspend fun restoreSession() {
        val credentials = loadSavedCredentials()
        if (credentials == null) {
            _authState.value = initialState()
            return
        }

        _authState.value = TelegramAuthState.Restoring
        configureTdLib(credentials)
    }

    /**
     * Only checks that both storage keys exist, not that they decrypt. It can therefore be true
     * while savedApiCredentials is null, for example while the vault is locked.
     */
    override fun hasSavedApiCredentials(): Boolean {
        return secureStorage.containsAll(
            TELEGRAM_CREDENTIALS_NONCE_KEY,
            TELEGRAM_CREDENTIALS_CIPHERTEXT_KEY
        )
    }

    /**
     * Decrypts afresh on every read and gives null whenever loading fails.
     */
    override val savedApiCredentials: TelegramApiCredentials?
        get() = loadSavedCredentials()

    override val savedPhoneNumber: String?
        get() = loadSavedPhoneNumber()

    override suspend fun submitApiCredentials(credentials: TelegramApiCredentials) {
        // For example, an apiId of 0 or an apiHash of "  " gives an Error state without touching
        // storage or TDLib.
        if (credentials.apiId <= 0 || credentials.apiHash.isBlank()) {
            _authState.value = TelegramAuthState.Error("Telegram API ID and API Hash are required.")
            return
        }

        // Credentials are encrypted and stored before configuration. They survive a later
        // configuration failure and are reused by restoreSession and logout. A locked vault can't
        // encrypt them, which is an error state like the other steps' failures.
        runCatching { storeCredentials(credentials) }.onFailure { throwable ->
            _authState.value = TelegramAuthState.Error(throwable.message ?: "Could not save Telegram API credentials.")
            return
        }
        configureTdLib(credentials)
    }

    override suspend fun submitPhoneNumber(phoneNumber: String) {
        // Trimming means " 12345 " is stored and submitted as "12345". A blank number is not
        // stored but is still passed on, so the client manager decides how to reject it.
        val normalizedPhoneNumber = phoneNumber.trim()
        if (normalizedPhoneNumber.isNotBlank()) {
            // This runs outside runCatching, so an exception from storing reaches the caller and
            // the number is never submitted.
            storePhoneNumber(normalizedPhoneNumber)
        }

        // On success the state is not set here; the next state comes through the callback
        // registered in configureTdLib. The same holds for OTP and 2FA below.
        runCatching {
            tdLibClientManager.submitPhoneNumber(normalizedPhoneNumber)
        }.onFailure { throwable ->
            _authState.value = TelegramAuthState.Error(throwable.message ?: "Phone submission failed.")
        }
    }

    override suspend fun submitOtpCode(code: String) {
        runCatching {
            tdLibClientManager.submitOtpCode(code)
        }.onFailure { throwable ->
            _authState.value = TelegramAuthState.Error(throwable.message ?: "OTP submission failed.")
        }
    }

    override suspend fun submitTwoFactorPassword(password: String) {
        runCatching {
            tdLibClientManager.submitTwoFactorPassword(password)
        }.onFailure { throwable ->
            _authState.value = TelegramAuthState.Error(throwable.message ?: "2FA submission failed.")
        }
    }

    override suspend fun getCurrentProfile(): TelegramProfile? {
        // Returns null both when the state is not Ready and when the fetch throws, so callers
        // can't tell these cases apart.
        if (_authState.value != TelegramAuthState.Ready) {
            return null
        }

        return runCatching {
            tdLibClientManager.getCurrentProfile()
        }.getOrNull()
    }

    override suspend fun uploadEncryptedObject(
        request: TelegramUploadRequest
    ): Result<TelegramUploadResult> {
        // Every remote operation below follows this pattern. If the state is not Ready, it fails
        // without calling the manager; otherwise any exception from the manager is wrapped into a
        // failed Result rather than thrown.
        if (_authState.value != TelegramAuthState.Ready) {
            return Result.failure(
                IllegalStateException("Telegram is not authenticated.")
            )
        }

        return runCatching {
            tdLibClientManager.uploadEncryptedObject(request)
        }
    }

    override suspend fun cancelInFlightUpload(driveItemId: String): Result<Unit> {
        if (_authState.value != TelegramAuthState.Ready) {
            return Result.failure(
                IllegalStateException("Telegram is not authenticated.")
            )
        }

        return runCatching {
            tdLibClientManager.cancelInFlightUpload(driveItemId)
        }
    }

    override suspend fun listEncryptedManifests(
        maxResults: Int?
    ): Result<List<TelegramRemoteManifest>> {
        if (_authState.value != TelegramAuthState.Ready) {
            return Result.failure(
                IllegalStateException("Telegram is not authenticated.")
            )
        }

        return runCatching {
            tdLibClientManager.listEncryptedManifests(maxResults)
        }
    }

    override suspend fun getPinnedEncryptedIndex(): Result<TelegramRemoteIndex> {
        if (_authState.value != TelegramAuthState.Ready) {
            return Result.failure(
                IllegalStateException("Telegram is not authenticated.")
            )
        }

        return runCatching {
            // A null index from the manager becomes an IllegalStateException failure, so success
            // always carries an index.
            checkNotNull(tdLibClientManager.getPinnedEncryptedIndex()) { "No pinned Telegram index." }
        }
    }

    override suspend fun uploadEncryptedIndex(
        indexFile: File,
        previousRemoteId: String?
    ): Result<TelegramRemoteIndex> {
        if (_authState.value != TelegramAuthState.Ready) {
            return Result.failure(
                IllegalStateException("Telegram is not authenticated.")
            )
        }

        return runCatching {
            tdLibClientManager.uploadEncryptedIndex(indexFile, previousRemoteId)
        }
    }

    override suspend fun downloadEncryptedBlob(request: TelegramDownloadRequest): Result<Unit> {
        if (_authState.value != TelegramAuthState.Ready) {
            return Result.failure(
                IllegalStateException("Telegram is not authenticated.")
            )
        }

        return runCatching {
            tdLibClientManager.downloadEncryptedBlob(request)
        }
    }

    override suspend fun deleteEncryptedObjects(remoteIds: List<String>): Result<Unit> {
        if (_authState.value != TelegramAuthState.Ready) {
            return Result.failure(
                IllegalStateException("Telegram is not authenticated.")
            )
        }

        return runCatching {
            tdLibClientManager.deleteEncryptedObjects(remoteIds)
        }
    }

    override suspend fun clearLocalCache(): Result<Unit> {
        // There is no Ready check here, so the local file cache can be cleared in any auth state.
        return runCatching {
            tdLibClientManager.clearLocalFileCache()
        }
    }

    override suspend fun logout() {
        // A logout error is ignored so that the state is reset below either way.
        runCatching {
            tdLibClientManager.logout()
        }

        val credentials = loadSavedCredentials()
        if (credentials != null) {
            // NeedsApiCredentials is set before reconfiguring, so wasRestoring is false there. If
            // configure leaves this state unchanged, the step after configure advances it to
            // NeedsPhoneNumber.
            _authState.value = TelegramAuthState.NeedsApiCredentials
            configureTdLib(credentials)
        } else {
            _authState.value = initialState()
        }
    }

    private fun configureTdLib(credentials: TelegramApiCredentials) {
        // Captured before configure runs, because the callback may overwrite the state during the
        // call.
        val wasRestoring = _authState.value == TelegramAuthState.Restoring
        val availability = tdLibClientManager.availability()
        // A missing native binding takes precedence over the vault and credentials, since nothing
        // else can proceed without it.
        if (availability is TdLibAvailability.MissingNativeBinding) {
            _authState.value = TelegramAuthState.Unavailable(availability.reason)
            return
        }

        // With the vault locked there is no key for the TDLib database, so the user falls back to
        // the credentials step.
        if (vaultRepository.status.value != VaultStatus.Unlocked) {
            _authState.value = TelegramAuthState.NeedsApiCredentials
            return
        }

        // The local TDLib database is encrypted with a key derived from the vault key bytes. It
        // can only be opened while that same key is available.
        val vaultKeyBytes = vaultRepository.requireVaultSecretKey().encoded
        // The callback may fire during this call and afterward. Each call replaces the published
        // state.
        tdLibClientManager.configure(
            credentials = credentials,
            vaultKeyBytes = vaultKeyBytes
        ) { nextState ->
            _authState.value = nextState
        }
        // For a fresh setup, a state still at NeedsApiCredentials after configure is moved on to
        // NeedsPhoneNumber, since credentials were just supplied. During a restore,
        // NeedsApiCredentials is left as it is.
        if (!wasRestoring && _authState.value == TelegramAuthState.NeedsApiCredentials) {
            _authState.value = TelegramAuthState.NeedsPhoneNumber
        }
    }

    private fun initialState(): TelegramAuthState {
        // The when is exhaustive over both availability cases, so adding a case elsewhere forces
        // this mapping to be updated.
        return when (val availability = tdLibClientManager.availability()) {
            TdLibAvailability.Available -> TelegramAuthState.NeedsApiCredentials
            is TdLibAvailability.MissingNativeBinding ->
                TelegramAuthState.Unavailable(availability.reason)
        }
    }

    private fun storeCredentials(credentials: TelegramApiCredentials) {
        val engine = AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey())
        // The plaintext is a JSON object with apiId and apiHash, UTF-8 encoded.
        // loadSavedCredentials reads back exactly these field names.
        val plaintext = JSONObject()
            .put("apiId", credentials.apiId)
            .put("apiHash", credentials.apiHash)
            .toString()
            .toByteArray(Charsets.UTF_8)
        // The associated data binds the ciphertext to its purpose. Under AES-GCM, decrypting this
        // blob with the phone number's associated data fails authentication.
        val encrypted = engine.encrypt(plaintext, TELEGRAM_CREDENTIALS_AD)

        // The nonce and the ciphertext are stored base64-encoded under separate keys, and loading
        // needs both to be present.
        secureStorage.putString(TELEGRAM_CREDENTIALS_NONCE_KEY, Base64Codec.encode(encrypted.nonce))
        secureStorage.putString(
            TELEGRAM_CREDENTIALS_CIPHERTEXT_KEY,
            Base64Codec.encode(encrypted.ciphertext)
        )
    }

    private fun loadSavedCredentials(): TelegramApiCredentials? {
        // Any missing key or failed decryption yields null, so callers see the same result as when
        // nothing was saved.
        if (vaultRepository.status.value != VaultStatus.Unlocked) {
            return null
        }

        val nonce = secureStorage.getString(TELEGRAM_CREDENTIALS_NONCE_KEY) ?: return null
        val ciphertext = secureStorage.getString(TELEGRAM_CREDENTIALS_CIPHERTEXT_KEY) ?: return null
        val json = decryptJsonPayload(nonce, ciphertext, TELEGRAM_CREDENTIALS_AD) ?: return null
        // getInt and getString run outside decryptJsonPayload's runCatching, so a decrypted object
        // that lacks these fields throws instead of returning null.
        return TelegramApiCredentials(
            apiId = json.getInt("apiId"),
            apiHash = json.getString("apiHash")
        )
    }

    private fun storePhoneNumber(phoneNumber: String) {
        val engine = AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey())
        val plaintext = JSONObject()
            .put("phoneNumber", phoneNumber)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val encrypted = engine.encrypt(plaintext, TELEGRAM_PHONE_AD)

        secureStorage.putString(TELEGRAM_PHONE_NONCE_KEY, Base64Codec.encode(encrypted.nonce))
        secureStorage.putString(
            TELEGRAM_PHONE_CIPHERTEXT_KEY,
            Base64Codec.encode(encrypted.ciphertext)
        )
    }

    private fun loadSavedPhoneNumber(): String? {
        if (vaultRepository.status.value != VaultStatus.Unlocked) {
            return null
        }

        val nonce = secureStorage.getString(TELEGRAM_PHONE_NONCE_KEY) ?: return null
        val ciphertext = secureStorage.getString(TELEGRAM_PHONE_CIPHERTEXT_KEY) ?: return null
        val json = decryptJsonPayload(nonce, ciphertext, TELEGRAM_PHONE_AD) ?: return null
        // optString gives an empty string for a missing field, and takeIf turns a blank value into
        // null.
        return json.optString("phoneNumber").takeIf { it.isNotBlank() }
    }

    // Returns null when decoding, decryption or JSON parsing fails.
    private fun decryptJsonPayload(
        nonce: String,
        ciphertext: String,
        associatedData: ByteArray
    ): JSONObject? {
        return runCatching {
            val payload = EncryptedPayload(
                version = 1,
                nonce = Base64Codec.decode(nonce),
                ciphertext = Base64Codec.decode(ciphertext)
            )
            // The current vault key is used, so data stored under a different key fails
            // authentication and the result is null.
            val plaintext = AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey()).decrypt(
                payload,
                associatedData
            )
            JSONObject(String(plaintext, Charsets.UTF_8))
        }.getOrNull()
    }

    /**
     * Changing any of these keys or associated-data values makes previously stored values
     * unreadable: lookups miss or decryption fails, and loads return null.
     */
    companion object {
        private const val TELEGRAM_CREDENTIALS_NONCE_KEY = "telegram_credentials_nonce"
        private const val TELEGRAM_CREDENTIALS_CIPHERTEXT_KEY = "telegram_credentials_ciphertext"
        private val TELEGRAM_CREDENTIALS_AD = "telenav:telegram-credentials:v1".toByteArray(Charsets.UTF_8)
        private const val TELEGRAM_PHONE_NONCE_KEY = "telegram_phone_nonce"
        private const val TELEGRAM_PHONE_CIPHERTEXT_KEY = "telegram_phone_ciphertext"
        private val TELEGRAM_PHONE_AD = "telenav:telegram-phone:v1".toByteArray(Charsets.UTF_8)
    }
}
