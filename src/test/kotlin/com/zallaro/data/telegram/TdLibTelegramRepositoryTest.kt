/*
 * Runs TdLibTelegramRepository over TdLibClientManager, a VaultRepository and SecureStorage on the
 * Robolectric application. The tdlib.standin system properties steer the client: cloud points at a
 * temp folder, password.<phone> sets a two-step password, and uploadMillis and failSends change
 * how sends behave. System properties are JVM-wide, so tearDown clears each one after every test.
 * startApp rebuilds the three objects over the same app files to act as a restart, and every test
 * begins with the vault set up.
 */
package com.zallaro.data.telegram

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zallaro.data.secure.KeystoreManager
import com.zallaro.data.secure.SecureStorage
import com.zallaro.data.secure.VaultRepository
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TdLibTelegramRepositoryTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var vault: VaultRepository
    private lateinit var telegram: TelegramRepository

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        System.setProperty("tdlib.standin.cloud", temp.newFolder("cloud").path)
        startApp()
        // setup leaves the vault unlocked, which submitting API credentials needs, as the
        // credentials test shows.
        vault.setup(PASSWORD.toCharArray())
    }

    @After
    fun tearDown() {
        // Clears every property a test may set, including the per-phone password key.
        listOf("cloud", "password.$PHONE", "uploadMillis", "failSends")
            .forEach { System.clearProperty("tdlib.standin.$it") }
    }

    /** The objects AppContainer builds, over the same app files. */
    private fun startApp() {
        val secureStorage = SecureStorage(context)
        vault = VaultRepository(secureStorage, KeystoreManager())
        telegram = TdLibTelegramRepository(TdLibClientManager(context), vault, secureStorage)
    }

    /**
     * Walks credentials, phone and code in that order; the code 12345 completes sign-in here.
     */
    private fun signIn() = runBlocking {
        telegram.submitApiCredentials(CREDENTIALS)
        telegram.submitPhoneNumber(PHONE)
        telegram.submitOtpCode("12345")
        assertEquals(TelegramAuthState.Ready, telegram.authState.value)
    }

    /**
     * Writes the text to a file of that name in the temp root, replacing any earlier file.
     */
    private fun blob(name: String, text: String) = File(temp.root, name).apply { writeText(text) }

    /**
     * getOrThrow turns a failed upload into an exception that fails the test. An upload sent with
     * a partIndex is left out by listEncryptedManifests.
     */
    private suspend fun upload(name: String, text: String, partIndex: Int? = null) =
        telegram.uploadEncryptedObject(TelegramUploadRequest(name, blob(name, text), "{}", partIndex)).getOrThrow()

    @Test
    fun apiCredentialsAreSavedAndABlankHashIsRefused() = runBlocking {
        assertEquals(TelegramAuthState.NeedsApiCredentials, telegram.authState.value)
        // A blank hash moves the state to Error and saves nothing.
        telegram.submitApiCredentials(TelegramApiCredentials(12345, " "))
        assertTrue(telegram.authState.value is TelegramAuthState.Error)
        assertFalse(telegram.hasSavedApiCredentials())

        telegram.submitApiCredentials(CREDENTIALS)
        assertEquals(TelegramAuthState.NeedsPhoneNumber, telegram.authState.value)
        assertEquals(CREDENTIALS, telegram.savedApiCredentials)

        vault.lock()
        // With the vault locked, the same valid credentials end in Error, so saving them needs an
        // unlocked vault.
        telegram.submitApiCredentials(CREDENTIALS)
        assertTrue(telegram.authState.value is TelegramAuthState.Error)
    }

    @Test
    fun phoneAndCodeSignInAndAnEmptyCodeIsRefused() = runBlocking {
        telegram.submitApiCredentials(CREDENTIALS)
        // Surrounding spaces are trimmed before the number is saved.
        telegram.submitPhoneNumber(" $PHONE ")
        assertEquals(TelegramAuthState.NeedsOtpCode, telegram.authState.value)
        assertEquals(PHONE, telegram.savedPhoneNumber)

        // An empty code gives Error, and a later correct code still completes sign-in.
        telegram.submitOtpCode("")
        assertTrue(telegram.authState.value is TelegramAuthState.Error)
        telegram.submitOtpCode("12345")
        assertEquals(TelegramAuthState.Ready, telegram.authState.value)
    }

    @Test
    fun twoStepPasswordIsAskedWhenSetAndAWrongOneIsRefused() = runBlocking {
        // Setting a password for this phone makes the code step ask for it instead of finishing.
        System.setProperty("tdlib.standin.password.$PHONE", "secret")
        telegram.submitApiCredentials(CREDENTIALS)
        telegram.submitPhoneNumber(PHONE)
        telegram.submitOtpCode("12345")
        assertEquals(TelegramAuthState.NeedsTwoFactorPassword, telegram.authState.value)

        telegram.submitTwoFactorPassword("guess")
        // A wrong password puts PASSWORD_HASH_INVALID into the Error state.
        assertEquals(TelegramAuthState.Error("PASSWORD_HASH_INVALID"), telegram.authState.value)
        telegram.submitTwoFactorPassword("secret")
        assertEquals(TelegramAuthState.Ready, telegram.authState.value)
    }

    @Test
    fun sessionIsRestoredAfterARestartOnceTheVaultIsUnlocked() = runBlocking {
        signIn()
        // After the restart the vault is locked, and restoreSession falls back to asking for
        // credentials. Once the vault is unlocked, the same call returns to Ready without a new
        // code.
        startApp()
        telegram.restoreSession()
        assertEquals(TelegramAuthState.NeedsApiCredentials, telegram.authState.value)

        vault.unlock(PASSWORD.toCharArray())
        telegram.restoreSession()
        assertEquals(TelegramAuthState.Ready, telegram.authState.value)
    }

    @Test
    fun profileIsReadOnceSignedIn() = runBlocking {
        assertNull(telegram.getCurrentProfile())
        signIn()
        val profile = telegram.getCurrentProfile()!!
        // The profile's phone is PHONE without its plus, and its id is those digits as a number,
        // 15550100.
        assertEquals(PHONE.removePrefix("+"), profile.phoneNumber)
        assertEquals(PHONE.removePrefix("+").toLong(), profile.id)
    }

    @Test
    fun uploadedBlobReportsProgressAndDownloadsAfterItsSourceIsGone() = runBlocking {
        signIn()
        // Sent before SendMessage answers, as a small document can be.
        System.setProperty("tdlib.standin.uploadMillis", "0")
        val source = blob("chunk", "encrypted chunk")
        var progress = 0L to 0L
        val result = withTimeout(30_000) {
            telegram.uploadEncryptedObject(
                TelegramUploadRequest("item", source, "{}", partIndex = 0) { done, total -> progress = done to total },
            )
        }.getOrThrow()
        // The last progress report is 15 of 15, the length of "encrypted chunk".
        assertEquals(15L to 15L, progress)
        // Deleting the local source shows that the download comes from the remote copy.
        source.delete()

        val destination = File(temp.root, "downloaded")
        telegram.downloadEncryptedBlob(TelegramDownloadRequest(result.blobRemoteId, destination)).getOrThrow()
        assertEquals("encrypted chunk", destination.readText())
        // An id made of three colon-separated parts is refused.
        assertTrue(telegram.downloadEncryptedBlob(TelegramDownloadRequest("1:2:3", destination)).isFailure)
    }

    @Test
    fun manifestsAreListedAndChunksAreNot() = runBlocking {
        signIn()
        upload("a", "manifest a")
        upload("a-part", "chunk", partIndex = 0)
        val second = upload("b", "manifest b")

        val manifests = telegram.listEncryptedManifests().getOrThrow()
        // Only the two manifest uploads are listed, newest first; the chunk sent with partIndex 0
        // is left out.
        assertEquals(listOf("manifest b", "manifest a"), manifests.map { it.encryptedManifestJson })
        // A limit of 1 keeps only the newest manifest.
        assertEquals(listOf(second.manifestRemoteId), telegram.listEncryptedManifests(1).getOrThrow().map { it.remoteId })
    }

    @Test
    fun pinnedIndexIsReadAndReplacesThePreviousOne() = runBlocking {
        signIn()
        // Fails while no index has been uploaded.
        assertTrue(telegram.getPinnedEncryptedIndex().isFailure)
        val first = telegram.uploadEncryptedIndex(blob("index1", "index v1")).getOrThrow()
        // Passing the first index's remote id makes this upload replace it.
        val second = telegram.uploadEncryptedIndex(blob("index2", "index v2"), first.remoteId).getOrThrow()

        val pinned = telegram.getPinnedEncryptedIndex().getOrThrow()
        assertEquals(second.remoteId to "index v2", pinned.remoteId to pinned.encryptedIndexJson)
        val destination = File(temp.root, "old-index")
        // The replaced index can no longer be downloaded.
        assertTrue(telegram.downloadEncryptedBlob(TelegramDownloadRequest(first.remoteId, destination)).isFailure)
    }

    @Test
    fun deletedObjectsAreGoneAndMalformedIdsAreSkipped() = runBlocking {
        signIn()
        val kept = upload("kept", "manifest kept")
        val dropped = upload("dropped", "manifest dropped")

        // Deleting a blob's remote id also drops its manifest from the listing. The malformed id
        // does not fail the call.
        telegram.deleteEncryptedObjects(listOf(dropped.blobRemoteId, "not-an-id")).getOrThrow()
        assertEquals(listOf(kept.manifestRemoteId), telegram.listEncryptedManifests().getOrThrow().map { it.remoteId })
    }

    @Test
    fun cancelStopsAnInFlightUpload() = runBlocking {
        signIn()
        // A 60-second upload time keeps the send pending long enough to cancel it.
        System.setProperty("tdlib.standin.uploadMillis", "60000")
        val started = CompletableDeferred<Unit>()
        // Runs on Dispatchers.IO, so the upload proceeds while this coroutine waits. started
        // completes on the first progress report.
        val upload = async(Dispatchers.IO) {
            telegram.uploadEncryptedObject(
                TelegramUploadRequest("item", blob("big", "manifest"), "{}") { _, _ -> started.complete(Unit) },
            )
        }
        started.await()
        delay(200) // lets the upload reach its wait for the send to finish
        telegram.cancelInFlightUpload("item").getOrThrow()

        // The cancelled upload returns a failure and leaves no manifest behind.
        assertTrue(upload.await().isFailure)
        assertTrue(telegram.listEncryptedManifests().getOrThrow().isEmpty())
    }

    @Test
    fun refusedSendFailsTheUpload() = runBlocking {
        signIn()
        // With failSends at 1, the first upload fails and the same request then succeeds.
        System.setProperty("tdlib.standin.failSends", "1")
        System.setProperty("tdlib.standin.uploadMillis", "0")
        val request = TelegramUploadRequest("item", blob("refused", "manifest"), "{}")
        assertTrue(withTimeout(30_000) { telegram.uploadEncryptedObject(request) }.isFailure)
        assertTrue(telegram.uploadEncryptedObject(request).isSuccess)
    }

    @Test
    fun transfersAreRefusedUntilSignedIn() = runBlocking {
        telegram.submitApiCredentials(CREDENTIALS)
        val file = blob("early", "manifest")
        listOf(
            telegram.uploadEncryptedObject(TelegramUploadRequest("item", file, "{}")),
            telegram.downloadEncryptedBlob(TelegramDownloadRequest("1:1", file)),
            telegram.listEncryptedManifests(),
            telegram.uploadEncryptedIndex(file),
            telegram.getPinnedEncryptedIndex(),
            telegram.deleteEncryptedObjects(listOf("1:1")),
            telegram.cancelInFlightUpload("item"),
        ).forEach { assertEquals("Telegram is not authenticated.", it.exceptionOrNull()?.message) }
    }

    @Test
    fun logoutKeepsCredentialsAndTheAccountsFiles() = runBlocking {
        signIn()
        upload("kept", "manifest kept")
        // Logout moves back to the phone step and keeps the API credentials.
        telegram.logout()
        assertEquals(TelegramAuthState.NeedsPhoneNumber, telegram.authState.value)
        assertEquals(CREDENTIALS, telegram.savedApiCredentials)

        telegram.submitPhoneNumber(PHONE)
        telegram.submitOtpCode("12345")
        // Signing in again to the same account lists the manifest uploaded before logout.
        assertEquals(listOf("manifest kept"), telegram.listEncryptedManifests().getOrThrow().map { it.encryptedManifestJson })
    }

    @Test
    fun clearLocalCacheDropsDownloadedCopies() = runBlocking {
        signIn()
        telegram.uploadEncryptedIndex(blob("index", "index v1")).getOrThrow()
        telegram.getPinnedEncryptedIndex().getOrThrow()
        // getDir returns the app's private tdlib_files folder; reading the pinned index leaves a
        // downloaded copy there.
        val files = context.getDir("tdlib_files", Context.MODE_PRIVATE)
        assertTrue(files.walk().any { it.isFile })

        telegram.clearLocalCache().getOrThrow()
        // clearLocalCache leaves no files anywhere under the folder.
        assertFalse(files.walk().any { it.isFile })
    }

    private companion object {
        const val PASSWORD = "vault password"
        const val PHONE = "+15550100"
        val CREDENTIALS = TelegramApiCredentials(12345, "0123456789abcdef")
    }
}
