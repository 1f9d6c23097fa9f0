package com.zallaro.data.transfer

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.zallaro.AppContainer
import com.zallaro.data.secure.KeystoreManager
import com.zallaro.data.secure.SecureStorage
import com.zallaro.data.secure.VaultRepository
import com.zallaro.data.streaming.StreamingChunkStore
import com.zallaro.data.telegram.TdLibClientManager
import com.zallaro.data.telegram.TdLibTelegramRepository
import com.zallaro.data.telegram.TelegramApiCredentials
import com.zallaro.data.telegram.TelegramAuthState
import com.zallaro.data.telegram.TelegramRemoteIndex
import com.zallaro.data.telegram.TelegramRepository
import java.io.File
import java.security.MessageDigest
import java.util.Properties
import androidx.media3.datasource.cache.SimpleCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import standin.keystore.AndroidKeyStoreStandIn

/**
 * A document provider for picked files ("content://test.docs/...") and for MediaStore
 * ("content://media/..."). Streams are registered with Robolectric's content resolver, whose
 * ParcelFileDescriptor would need java.io opened to reflection.
 */
class TestDocumentsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = types[uri.toString()]

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        val file = files[uri.toString()] ?: return null
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED))
            .apply { addRow(arrayOf<Any>(file.name, file.length(), 1_700_000_000_000L)) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val item = Uri.withAppendedPath(uri, "${files.size + 1}")
        serve(item, File(root, values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).apply { createNewFile() })
        return item
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (files.remove(uri.toString()) != null) 1 else 0

    companion object {
        val files = mutableMapOf<String, File>()
        val types = mutableMapOf<String, String>()
        lateinit var root: File

        fun serve(uri: Uri, file: File) {
            files[uri.toString()] = file
            val resolver = Shadows.shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            resolver.registerInputStreamSupplier(uri) { file.inputStream() }
            resolver.registerOutputStreamSupplier(uri) { file.outputStream() }
        }
    }
}

/**
 * The app's vault, Telegram and transfer objects as AppContainer builds them, over the TDLib
 * stand-in whose cloud lives in [cloud]. Without the container (a second install in the same
 * process) the same objects are wired by hand: a container's media cache keeps its folder locked
 * for the process.
 */
class TransferFixture(val cloud: File, private val docs: File, withContainer: Boolean = true) {
    val app: Application = RuntimeEnvironment.getApplication()
    val secureStorage = SecureStorage(app)

    init {
        AndroidKeyStoreStandIn.install()
        System.setProperty("tdlib.standin.cloud", cloud.path)
        TestDocumentsProvider.root = docs.apply { mkdirs() }
        TestDocumentsProvider.files.clear()
        TestDocumentsProvider.types.clear()
        Robolectric.setupContentProvider(TestDocumentsProvider::class.java, "test.docs")
        Robolectric.setupContentProvider(TestDocumentsProvider::class.java, "media")
    }

    val container: AppContainer? = if (withContainer) AppContainer(app) else null
    val vault = container?.vaultRepository ?: VaultRepository(secureStorage, KeystoreManager())
    val telegram: TelegramRepository =
        container?.telegramRepository ?: TdLibTelegramRepository(TdLibClientManager(app), vault, secureStorage)
    val transfer = container?.transferRepository
        ?: TransferRepository(app, vault, secureStorage, telegram, StreamingChunkStore(app, telegram))

    fun setUpVault() = vault.setup(PASSWORD.toCharArray())

    fun signIn(phone: String = "+1 555 0100") = runBlocking {
        telegram.submitApiCredentials(TelegramApiCredentials(12345, "0123456789abcdef"))
        awaitAuth(TelegramAuthState.NeedsPhoneNumber)
        telegram.submitPhoneNumber(phone)
        awaitAuth(TelegramAuthState.NeedsOtpCode)
        telegram.submitOtpCode("11111")
        awaitAuth(TelegramAuthState.Ready)
    }

    private suspend fun awaitAuth(state: TelegramAuthState) {
        withTimeout(10_000) { telegram.authState.first { it == state || it is TelegramAuthState.Error } }
        check(telegram.authState.value == state) { "Telegram stand-in: ${telegram.authState.value}" }
    }

    /** A picked document served as a content URI. */
    fun document(name: String, mimeType: String, bytes: ByteArray): Uri {
        val uri = Uri.parse("content://test.docs/${files().size}/$name")
        TestDocumentsProvider.serve(uri, File(docs, name).apply { writeBytes(bytes) })
        TestDocumentsProvider.types[uri.toString()] = mimeType
        return uri
    }

    fun files() = TestDocumentsProvider.files

    /** The pinned master index, once the debounced refresh after an upload has stored it. */
    suspend fun awaitPinnedIndex(): TelegramRemoteIndex = withTimeout(20_000) {
        var index = telegram.getPinnedEncryptedIndex().getOrNull()
        while (index == null) {
            delay(200)
            index = telegram.getPinnedEncryptedIndex().getOrNull()
        }
        index
    }

    /** The documents stored in the stand-in's Saved Messages. */
    fun cloudDocuments(): List<File> =
        cloud.walkTopDown().filter { it.isFile && it.name.endsWith(".document") }.toList()

    companion object {
        const val PASSWORD = "correct horse battery"
    }
}

fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** What the process's end does to a container: its upload jobs stop where they are, its stream cache lets go of its folder. */
fun stopProcess(container: AppContainer) {
    val manager = field(container, "uploadQueueManager")
    (field(manager, "scope") as CoroutineScope).cancel()
    (field(container.streamingCache, "cache") as SimpleCache).release()
}

private fun field(owner: Any, name: String): Any =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!

/** Part documents in the stand-in's Saved Messages under [folder]: the ones sent without a caption. */
fun chunkDocuments(folder: File): Int = folder.walkTopDown().count { file ->
    file.name.endsWith(".properties") && File(file.parentFile, file.name.replace(".properties", ".document")).exists() &&
        Properties().apply { file.inputStream().use { load(it) } }.getProperty("caption").isNullOrEmpty()
}
