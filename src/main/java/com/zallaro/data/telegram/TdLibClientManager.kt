/*
 * Stores encrypted blobs, manifests and an index as document messages in the chat with the user's
 * own account, using a TDLib client reached only through reflection. configure must run first: it
 * derives the database key, creates the client and starts the authorization flow, which TDLib
 * updates then drive through handleAuthorizationState and authCallback. Every request goes through
 * send, which wraps the callback-based sendAsync with a timeout and turns TDLib Error objects into
 * exceptions. An upload sends a document message and then waits in waitForMessageSend for the
 * matching send update. The maps pendingMessageSends, pendingUploadProgress, inFlightUploads and
 * abandonedMessageSends link each upload to that update, its progress reports and
 * cancelInFlightUpload. Remote ids are "chatId:messageId" strings that parseRemoteId splits back
 * into numbers.
 */
package com.zallaro.data.telegram

import android.content.Context
import android.os.Build
import java.io.File
import java.lang.reflect.Array
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Holds at most one TDLib client at a time. The plain var fields are written both by suspend calls
 * and by the result handlers that TDLib invokes.
 */
class TdLibClientManager(
    private val context: Context,
) {
    /**
     * Typed Any because TDLib classes are only reached by reflection. It is null until configure
     * runs, and it is set back to null by logout or an AuthorizationStateClosed update; after
     * that, send fails with "not configured".
     */
    private var client: Any? = null
    /**
     * Read only by sendTdlibParameters; while this or the key is null, the parameters are not
     * sent.
     */
    private var credentials: TelegramApiCredentials? = null
    /**
     * A 32-byte SHA-256 result, derived in configure from the vault key.
     */
    private var databaseEncryptionKey: ByteArray? = null
    /**
     * Invoked from TDLib result handlers, not from the caller's coroutine.
     */
    private var authCallback: ((TelegramAuthState) -> Unit)? = null
    /**
     * Filled by the first ensureSavedMessagesChatId and cleared by logout.
     * handleMessageSendSucceeded needs it to delete abandoned sends and skips the delete while it
     * is null.
     */
    private var savedMessagesChatId: Long? = null
    /** The client the parameters went to: its state update and the state request both ask for them. */
    private var tdlibParametersClient: Any? = null
    /**
     * Keyed by the temporary message id from SendMessage and completed when an update names that
     * id as oldMessageId; an update that comes before its waiter leaves the completed entry for it.
     */
    private val pendingMessageSends = ConcurrentHashMap<Long, CompletableDeferred<Any>>()
    /**
     * Temporary message ids whose wait was cancelled; a send among them that still succeeds is deleted.
     */
    private val abandonedMessageSends = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Progress callbacks keyed by TDLib file id and fed by UpdateFile updates. sendDocumentMessage
     * adds and removes entries, and cancelInFlight also removes them.
     */
    private val pendingUploadProgress = ConcurrentHashMap<Int, (Long, Long) -> Unit>()
    /**
     * A later send for the same drive item replaces the earlier entry. remove(key, value) in
     * sendDocumentMessage keeps an older send from removing a newer entry.
     */
    private val inFlightUploads = ConcurrentHashMap<String, InFlightUpload>()

    /**
     * Loads the JNI library and looks up both core classes on every call. Any Throwable, including
     * a link error, becomes MissingNativeBinding carrying the thrown message, or the class name
     * when there is no message.
     */
    fun availability(): TdLibAvailability {
        return runCatching {
            System.loadLibrary(TDLIB_JNI_LIBRARY)
            Class.forName("$TDLIB_PACKAGE.Client")
            Class.forName("$TDLIB_PACKAGE.TdApi")
        }.fold(
            onSuccess = { TdLibAvailability.Available },
            onFailure = {
                TdLibAvailability.MissingNativeBinding(
                    "TDLib Android runtime is missing: ${it.message ?: it::class.java.simpleName}. " +
                        "Add official TDLib Java classes and libtdjni.so before Telegram upload/download can run.",
                )
            },
        )
    }

    fun configure(
        credentials: TelegramApiCredentials,
        vaultKeyBytes: ByteArray,
        onAuthState: (TelegramAuthState) -> Unit,
    ) {
        // require throws IllegalArgumentException. availability runs a second time to build the
        // message, so a failing check probes the runtime twice.
        require(availability() is TdLibAvailability.Available) {
            (availability() as TdLibAvailability.MissingNativeBinding).reason
        }
        this.credentials = credentials
        authCallback = onAuthState
        // The same vault key always yields the same key, so the encrypted database can be reopened
        // on a later start.
        databaseEncryptionKey = tdlibDatabaseKey(vaultKeyBytes)
        // A second configure keeps the existing client. New credentials only reach TDLib if it
        // still asks for parameters, which sendTdlibParameters sends once per client.
        if (client == null) {
            client = createClient()
        }
        // Asks for the current state so that the callback fires even when the client has already
        // moved past the update that would report it, for example a client that is already Ready
        // from an earlier configure.
        requestAuthorizationState()
    }

    suspend fun submitPhoneNumber(phoneNumber: String) {
        // The result is ignored: the next step arrives as an UpdateAuthorizationState and reaches
        // authCallback that way. Errors still throw from send.
        sendNoResult(
            td("SetAuthenticationPhoneNumber").apply {
                set("phoneNumber", phoneNumber)
                set("settings", null)
            },
        )
    }

    /**
     * Like submitPhoneNumber, success shows up only as the next authorization state.
     */
    suspend fun submitOtpCode(code: String) {
        sendNoResult(
            td("CheckAuthenticationCode").apply {
                set("code", code)
            },
        )
    }

    /**
     * The result is ignored here too; a wrong password throws IllegalStateException carrying
     * TDLib's message.
     */
    suspend fun submitTwoFactorPassword(password: String) {
        sendNoResult(
            td("CheckAuthenticationPassword").apply {
                set("password", password)
            },
        )
    }

    /**
     * longField throws when the id is missing. Missing names and phone become empty strings, and
     * the username is the first active one or null.
     */
    suspend fun getCurrentProfile(): TelegramProfile {
        val user = send(td("GetMe"))
        return TelegramProfile(
            id = user.longField("id"),
            firstName = user.stringField("firstName").orEmpty(),
            lastName = user.stringField("lastName").orEmpty(),
            phoneNumber = user.stringField("phoneNumber").orEmpty(),
            username = user.primaryUsername(),
        )
    }

    /**
     * Only a request without partIndex gets the manifest caption, which is what the manifest
     * search and history scans look for; parts are sent with an empty caption. Both remote ids are
     * the same string: chat 777 with message 42 gives "777:42".
     */
    suspend fun uploadEncryptedObject(
        request: TelegramUploadRequest,
    ): TelegramUploadResult {
        val chatId = ensureSavedMessagesChatId()
        val caption = if (request.partIndex == null) {
            MANIFEST_CAPTION
        } else {
            ""
        }
        val message = sendDocumentMessage(
            driveItemId = request.driveItemId,
            chatId = chatId,
            file = request.encryptedBlob,
            caption = caption,
            onUploadProgress = request.onUploadProgress,
        )
        // The id of the message that sendDocumentMessage returns once sending has finished, not
        // the temporary id.
        val messageId = message.longField("id")
        val remoteId = "$chatId:$messageId"
        return TelegramUploadResult(
            blobRemoteId = remoteId,
            manifestRemoteId = remoteId,
        )
    }

    /**
     * Only sends that were started with a driveItemId are registered, so an index upload cannot be
     * cancelled here.
     */
    suspend fun cancelInFlightUpload(driveItemId: String) {
        // Removing the entry first makes a second cancel for the same item a no-op.
        cancelInFlight(inFlightUploads.remove(driveItemId) ?: return)
    }

    // Each TDLib call below is wrapped, so a failure in one step does not stop the later steps.
    private suspend fun cancelInFlight(inFlight: InFlightUpload) {
        // fileId is null when the SendMessage answer carried no document file; in that case only
        // the message-level steps run.
        inFlight.fileId?.let { fileId ->
            runCatching {
                sendNoResult(
                    td("CancelPreliminaryUploadFile").apply {
                        set("fileId", fileId)
                    },
                )
            }
            pendingUploadProgress.remove(fileId)
        }
        // Cancelling the waiter makes waitForMessageSend throw CancellationException. The catch in
        // sendDocumentMessage then cancels that send again, which changes nothing.
        abandonedMessageSends += inFlight.temporaryMessageId
        pendingMessageSends.remove(inFlight.temporaryMessageId)?.cancel(
            CancellationException("Upload was cancelled."),
        )
        runCatching {
            // Deletes the temporary message. If the final message arrives later, the abandoned
            // mark set above makes handleMessageSendSucceeded delete that message instead.
            sendNoResult(deleteMessages(inFlight.chatId, longArrayOf(inFlight.temporaryMessageId)))
        }
    }

    /** DeleteMessages for everyone in the chat. */
    private fun deleteMessages(chatId: Long, messageIds: LongArray): Any =
        td("DeleteMessages").apply {
            set("chatId", chatId)
            set("messageIds", messageIds)
            set("revoke", true)
        }

    /**
     * Sends the index, pins it silently and for the own side only, and only then deletes the
     * previous index message. A failed pin throws before the old index is touched.
     */
    suspend fun uploadEncryptedIndex(
        indexFile: File,
        previousRemoteId: String?,
    ): TelegramRemoteIndex {
        val chatId = ensureSavedMessagesChatId()
        val message = sendDocumentMessage(
            chatId = chatId,
            file = indexFile,
            caption = INDEX_CAPTION,
        )
        val messageId = message.longField("id")
        sendNoResult(
            td("PinChatMessage").apply {
                set("chatId", chatId)
                set("messageId", messageId)
                set("disableNotification", true)
                set("onlyForSelf", true)
            },
        )
        val remoteId = "$chatId:$messageId"
        // Skipped when the old id equals the new one. A failed delete is swallowed, so the new
        // index is still returned.
        previousRemoteId
            ?.takeIf { it != remoteId }
            ?.let { oldRemoteId ->
                runCatching { deleteEncryptedObjects(listOf(oldRemoteId)) }
            }
        return TelegramRemoteIndex(
            remoteId = remoteId,
            encryptedIndexJson = indexFile.readText(Charsets.UTF_8),
            createdAtMillis = message.messageCreatedAtMillis(),
        )
    }

    suspend fun listEncryptedManifests(
        maxResults: Int? = null,
    ): List<TelegramRemoteManifest> {
        val chatId = ensureSavedMessagesChatId()
        // A folder of its own, so a listing running at the same time never deletes this one's files.
        val scanDirectory = Files.createTempDirectory(context.cacheDir.toPath(), "telegram_manifest_scan").toFile()
        val manifests = mutableListOf<TelegramRemoteManifest>()
        // Values below 1 become 1; null means there is no cap on the number of results.
        val resultLimit = maxResults?.coerceAtLeast(1)
        return try {
            // The search is tried first. If it throws (for example on a timeout) or finds nothing,
            // the walk through the history is used instead.
            val messages = runCatching { searchManifestMessages(chatId, resultLimit) }
                .getOrDefault(emptyList())
                .ifEmpty { scanManifestHistoryMessages(chatId, resultLimit) }

            // forEach cannot break, so once the limit is reached the remaining messages are
            // skipped one by one.
            messages.forEach { message ->
                if (resultLimit != null && manifests.size >= resultLimit) return@forEach
                val remoteId = "$chatId:${message.longField("id")}"
                val destination = File(scanDirectory, "${remoteId.replace(':', '_')}.json")
                // A message whose download or read fails is left out of the result, and the
                // listing goes on.
                runCatching {
                    downloadMessageDocumentTo(message, destination, deleteLocalAfterCopy = false)
                    manifests += TelegramRemoteManifest(
                        remoteId = remoteId,
                        encryptedManifestJson = destination.readText(Charsets.UTF_8),
                        createdAtMillis = message.longFieldOrNull("date")?.times(1000L)
                            ?: System.currentTimeMillis(),
                    )
                }
                // Deleted after each message, so the folder holds at most one copy at a time.
                destination.delete()
            }
            manifests
        } finally {
            // Runs on every exit path, so the temporary folder does not outlive the call, even
            // when a search throws.
            scanDirectory.deleteRecursively()
        }
    }

    /**
     * Tries, in order, the pinned message if its caption matches exactly, a one-message search,
     * and then a history walk. It returns null when none of them finds an index, and a failed
     * pinned lookup is ignored.
     */
    suspend fun getPinnedEncryptedIndex(): TelegramRemoteIndex? {
        val chatId = ensureSavedMessagesChatId()
        val pinnedMessage = runCatching {
            send(
                td("GetChatPinnedMessage").apply {
                    set("chatId", chatId)
                },
            )
        }.getOrNull()
        if (pinnedMessage != null && pinnedMessage.messageCaption() == INDEX_CAPTION) {
            return downloadIndexMessage(chatId, pinnedMessage)
        }

        val indexMessage = runCatching { searchIndexMessages(chatId) }
            .getOrDefault(emptyList())
            .firstOrNull()
            ?: scanIndexHistoryMessages(chatId).firstOrNull()
            ?: return null

        return downloadIndexMessage(chatId, indexMessage)
    }

    /**
     * Pages through the document search using the fromMessageId cursor. Without a limit it runs
     * until the search is exhausted. With a limit it stops once enough matches are found or 500
     * messages have been scanned; for example, a limit of 3 with three matches on the first page
     * stops after that page.
     */
    private suspend fun searchManifestMessages(chatId: Long, resultLimit: Int?): List<Any> {
        val messages = mutableListOf<Any>()
        val seenMessageIds = mutableSetOf<Long>()
        var fromMessageId = 0L
        var scanned = 0
        // With no result limit the scan count never ends the loop; only an empty page or the
        // cursor does.
        val scanLimit = if (resultLimit == null) Int.MAX_VALUE else MAX_MANIFEST_SCAN_MESSAGES

        while (scanned < scanLimit && (resultLimit == null || messages.size < resultLimit)) {
            val response = send(
                td("SearchChatMessages").apply {
                    set("chatId", chatId)
                    set("topicId", null)
                    set("query", MANIFEST_CAPTION)
                    set("senderId", null)
                    set("fromMessageId", fromMessageId)
                    set("offset", 0)
                    set("limit", MANIFEST_SEARCH_PAGE_SIZE)
                    set("filter", td("SearchMessagesFilterDocument"))
                },
            )
            val page = response.arrayField("messages")
            if (page.isEmpty()) break
            scanned += page.size

            page.forEach { message ->
                if (resultLimit == null || messages.size < resultLimit) {
                    val messageId = message.longField("id")
                    // The query is a text search, so the exact caption is checked again.
                    // seenMessageIds keeps a message that reappears on a later page from being
                    // added twice.
                    if (seenMessageIds.add(messageId) && message.messageCaption() == MANIFEST_CAPTION) {
                        messages += message
                    }
                }
            }
            val nextFromMessageId = response.longFieldOrNull("nextFromMessageId") ?: 0L
            // A zero cursor or an unchanged cursor ends the loop, so a repeated cursor cannot make
            // it spin.
            if (nextFromMessageId == 0L || nextFromMessageId == fromMessageId) break
            fromMessageId = nextFromMessageId
        }

        return messages
    }

    /**
     * Fetches a single document message from the start of the search and drops it if its caption
     * is not exactly the index caption.
     */
    private suspend fun searchIndexMessages(chatId: Long): List<Any> {
        val response = send(
            td("SearchChatMessages").apply {
                set("chatId", chatId)
                set("topicId", null)
                set("query", INDEX_CAPTION)
                set("senderId", null)
                set("fromMessageId", 0L)
                set("offset", 0)
                set("limit", 1)
                set("filter", td("SearchMessagesFilterDocument"))
            },
        )
        // Returns an empty list when that one result is some other document, and the caller then
        // falls back to the history walk.
        return response.arrayField("messages").filter { it.messageCaption() == INDEX_CAPTION }
    }

    /**
     * Walks the whole chat history, with no document filter, for up to 500 scanned messages. That
     * cap applies even when resultLimit is null, unlike searchManifestMessages.
     */
    private suspend fun scanManifestHistoryMessages(chatId: Long, resultLimit: Int?): List<Any> {
        val messages = mutableListOf<Any>()
        val seenMessageIds = mutableSetOf<Long>()
        var fromMessageId = 0L
        var scanned = 0

        while (scanned < MAX_MANIFEST_SCAN_MESSAGES && (resultLimit == null || messages.size < resultLimit)) {
            val response = send(
                td("GetChatHistory").apply {
                    set("chatId", chatId)
                    set("fromMessageId", fromMessageId)
                    set("offset", 0)
                    set("limit", HISTORY_PAGE_SIZE)
                    set("onlyLocal", false)
                },
            )
            val page = response.arrayField("messages")
            if (page.isEmpty()) break
            scanned += page.size

            page.forEach { message ->
                if (resultLimit == null || messages.size < resultLimit) {
                    val messageId = message.longField("id")
                    if (seenMessageIds.add(messageId) && message.messageCaption() == MANIFEST_CAPTION) {
                        messages += message
                    }
                }
            }
            // The last id of the page becomes the next cursor. That message can come back on the
            // next page, and seenMessageIds keeps it from being added again.
            val nextFromMessageId = page.last().longField("id")
            // An unchanged cursor means the page did not move the walk forward, so the loop stops
            // there.
            if (nextFromMessageId == fromMessageId) break
            fromMessageId = nextFromMessageId
        }

        return messages
    }

    /**
     * Stops after the first page that holds any index message, for at most 500 scanned messages.
     * The result can hold several index messages from that page, in the order the history returned
     * them, and callers take the first.
     */
    private suspend fun scanIndexHistoryMessages(chatId: Long): List<Any> {
        val messages = mutableListOf<Any>()
        var fromMessageId = 0L
        var scanned = 0

        while (scanned < MAX_INDEX_HISTORY_SCAN_MESSAGES && messages.isEmpty()) {
            val response = send(
                td("GetChatHistory").apply {
                    set("chatId", chatId)
                    set("fromMessageId", fromMessageId)
                    set("offset", 0)
                    set("limit", HISTORY_PAGE_SIZE)
                    set("onlyLocal", false)
                },
            )
            val page = response.arrayField("messages")
            if (page.isEmpty()) break
            scanned += page.size

            // Compares the exact caption on each message of the page.
            messages.addAll(page.filter { it.messageCaption() == INDEX_CAPTION })
            val nextFromMessageId = page.last().longField("id")
            if (nextFromMessageId == fromMessageId) break
            fromMessageId = nextFromMessageId
        }

        return messages
    }

    /**
     * Uses one fixed cache folder shared by every call. The finally block removes the copy and the
     * folder, even when the download or the read throws.
     */
    private suspend fun downloadIndexMessage(chatId: Long, message: Any): TelegramRemoteIndex {
        val scanDirectory = File(context.cacheDir, "telegram_master_index_scan").apply { mkdirs() }
        val messageId = message.longField("id")
        val destination = File(scanDirectory, "${chatId}_$messageId.json")
        return try {
            // TDLib's own cached copy is kept here (deleteLocalAfterCopy is false).
            downloadMessageDocumentTo(message, destination, deleteLocalAfterCopy = false)
            TelegramRemoteIndex(
                remoteId = "$chatId:$messageId",
                encryptedIndexJson = destination.readText(Charsets.UTF_8),
                createdAtMillis = message.messageCreatedAtMillis(),
            )
        } finally {
            destination.delete()
            scanDirectory.deleteRecursively()
        }
    }

    /**
     * parseRemoteId throws for a malformed id. The message is fetched first, because the download
     * needs the file id of its document.
     */
    suspend fun downloadEncryptedBlob(
        request: TelegramDownloadRequest,
    ) {
        val (chatId, messageId) = parseRemoteId(request.blobRemoteId)
        val message = send(
            td("GetMessage").apply {
                set("chatId", chatId)
                set("messageId", messageId)
            },
        )
        // Uses the default deleteLocalAfterCopy, so TDLib's cached copy is deleted once the
        // destination holds the bytes.
        downloadMessageDocumentTo(message, request.destination)
    }

    /**
     * Drops duplicates, skips malformed ids without a word, and sends one DeleteMessages per chat.
     * For example, ["5:1", "5:2", "x", "5:1"] becomes chat 5 with messages [1, 2].
     */
    suspend fun deleteEncryptedObjects(remoteIds: List<String>) {
        val messagesByChat = remoteIds
            .distinct()
            .mapNotNull { runCatching { parseRemoteId(it) }.getOrNull() }
            .groupBy({ it.first }, { it.second })
        messagesByChat.forEach { (chatId, messageIds) ->
            if (messageIds.isEmpty()) return@forEach
            // A failure in one chat throws, and the chats after it are not deleted.
            sendNoResult(deleteMessages(chatId, messageIds.toLongArray()))
        }
    }

    /**
     * Without a client, it empties the files folder on disk directly. With a client, it calls
     * TDLib's OptimizeStorage with zero size, ttl, count and immunity delay over every file type
     * listed in the companion.
     */
    suspend fun clearLocalFileCache() {
        if (client == null) {
            File(tdlibFilesDirectory()).deleteRecursively()
            // Recreated so that the folder exists again for a later client.
            File(tdlibFilesDirectory()).mkdirs()
            return
        }
        // The statistics this returns are discarded, and an error throws from send.
        sendNoResult(
            td("OptimizeStorage").apply {
                set("size", 0L)
                set("ttl", 0)
                set("count", 0)
                set("immunityDelay", 0)
                set("fileTypes", allLocalCacheFileTypes())
                set("chatIds", LongArray(0))
                set("excludeChatIds", LongArray(0))
                set("returnDeletedFileStatistics", true)
                set("chatLimit", 0)
            },
        )
    }

    /**
     * If LogOut fails, the exception propagates and the client and cached chat id stay as they
     * are.
     */
    suspend fun logout() {
        sendNoResult(td("LogOut"))
        client = null
        savedMessagesChatId = null
    }

    fun tdlibDatabaseDirectory(): String {
        // getDir creates the folder when it is missing and keeps it private to the app.
        return context.getDir("tdlib_database", Context.MODE_PRIVATE).absolutePath
    }

    fun tdlibFilesDirectory(): String {
        return context.getDir("tdlib_files", Context.MODE_PRIVATE).absolutePath
    }

    /**
     * Calls Client.create(handler, null, null) through reflection. The proxy handler receives
     * every update and passes the first argument of onResult to handleUpdate.
     */
    private fun createClient(): Any {
        val clientClass = Class.forName("$TDLIB_PACKAGE.Client")
        val resultHandlerClass = Class.forName("$TDLIB_PACKAGE.Client\$ResultHandler")
        val exceptionHandlerClass = Class.forName("$TDLIB_PACKAGE.Client\$ExceptionHandler")
        val updateHandler = Proxy.newProxyInstance(
            resultHandlerClass.classLoader,
            arrayOf(resultHandlerClass),
        ) { _, method, args ->
            if (method.name == "onResult" && args != null && args.isNotEmpty()) {
                handleUpdate(args[0])
            }
            null
        }
        return clientClass.getMethod(
            "create",
            resultHandlerClass,
            exceptionHandlerClass,
            exceptionHandlerClass,
        ).invoke(null, updateHandler, null, null)
    }

    /**
     * Dispatches on the simple class name; any other update type is ignored.
     */
    private fun handleUpdate(update: Any) {
        when (update.javaClass.simpleName) {
            "UpdateAuthorizationState" -> {
                val state = update.field("authorizationState") ?: return
                handleAuthorizationState(state)
            }

            "UpdateMessageSendSucceeded" -> handleMessageSendSucceeded(update)
            "UpdateMessageSendFailed" -> handleMessageSendFailed(update)
            "UpdateFile" -> handleFileUpdate(update)
        }
    }

    private fun handleMessageSendSucceeded(update: Any) {
        val oldMessageId = update.longFieldOrNull("oldMessageId") ?: return
        val message = update.field("message") ?: return
        // A cancelled send that succeeded anyway is deleted. Otherwise the waiter is completed, or
        // created completed when the send finished before SendMessage answered.
        if (abandonedMessageSends.remove(oldMessageId)) {
            val currentClient = client ?: return
            // Deletes the final message id, not the temporary one. Nothing happens when there is
            // no client or no cached chat id.
            sendAsync(currentClient, deleteMessages(savedMessagesChatId ?: return, longArrayOf(message.longField("id")))) {}
        } else {
            pendingMessageSends.getOrPut(oldMessageId) { CompletableDeferred() }.complete(message)
        }
    }

    /**
     * An abandoned send that fails needs no further work. Any other failure reaches its waiter as
     * an IllegalStateException carrying TDLib's error text, whether the waiter exists yet or not.
     */
    private fun handleMessageSendFailed(update: Any) {
        val oldMessageId = update.longFieldOrNull("oldMessageId") ?: return
        val reason = update.field("error")?.stringField("message") ?: "Telegram upload failed."
        if (!abandonedMessageSends.remove(oldMessageId)) {
            pendingMessageSends.getOrPut(oldMessageId) { CompletableDeferred() }.completeExceptionally(IllegalStateException(reason))
        }
    }

    /**
     * Only files with a registered callback are reported; updates for any other file are dropped.
     */
    private fun handleFileUpdate(update: Any) {
        val file = update.field("file") ?: return
        val fileId = file.intField("id") ?: return
        val callback = pendingUploadProgress[fileId] ?: return
        file.publishUploadProgress(callback)
    }

    /**
     * Maps TDLib states to TelegramAuthState values. AuthorizationStateClosed only clears client
     * and does not notify authCallback.
     */
    private fun handleAuthorizationState(state: Any) {
        when (state.javaClass.simpleName) {
            "AuthorizationStateWaitTdlibParameters" -> sendTdlibParameters()
            "AuthorizationStateWaitPhoneNumber" -> authCallback?.invoke(TelegramAuthState.NeedsPhoneNumber)
            "AuthorizationStateWaitCode" -> authCallback?.invoke(TelegramAuthState.NeedsOtpCode)
            "AuthorizationStateWaitPassword" -> authCallback?.invoke(TelegramAuthState.NeedsTwoFactorPassword)
            "AuthorizationStateReady" -> authCallback?.invoke(TelegramAuthState.Ready)
            "AuthorizationStateClosed" -> client = null
        }
    }

    /**
     * Returns quietly until configure has stored both the credentials and the key.
     */
    private fun sendTdlibParameters() {
        val credentials = credentials ?: return
        val databaseEncryptionKey = databaseEncryptionKey ?: return
        val parameters = td("SetTdlibParameters").apply {
            set("useTestDc", false)
            set("databaseDirectory", tdlibDatabaseDirectory())
            set("filesDirectory", tdlibFilesDirectory())
            set("databaseEncryptionKey", databaseEncryptionKey)
            set("useFileDatabase", true)
            set("useChatInfoDatabase", true)
            set("useMessageDatabase", true)
            set("useSecretChats", false)
            set("apiId", credentials.apiId)
            set("apiHash", credentials.apiHash)
            set("systemLanguageCode", "en")
            set("deviceModel", Build.MODEL ?: "Android")
            set("systemVersion", Build.VERSION.RELEASE ?: "Android")
            set("applicationVersion", "0.1.0")
            set("enableStorageOptimizer", true)
            set("ignoreFileNames", false)
        }
        // The parameters object is built before this check, so a missing client only wastes that
        // work.
        val currentClient = client ?: return
        // Sent once per client; after a refusal the next request sends them again.
        synchronized(this) {
            if (tdlibParametersClient === currentClient) return
            tdlibParametersClient = currentClient
        }
        // A successful answer leads to a fresh state request, so the next authorization step
        // reaches the callback.
        sendAsync(currentClient, parameters) { result ->
            if (result.javaClass.simpleName == "Error") {
                // Clearing the mark lets the next WaitTdlibParameters state send the parameters
                // again.
                synchronized(this) { tdlibParametersClient = null }
                authCallback?.invoke(
                    TelegramAuthState.Error(result.stringField("message") ?: "TDLib setup failed."),
                )
            } else {
                requestAuthorizationState()
            }
        }
    }

    /**
     * Errors go to authCallback instead of being thrown. A good result is itself an authorization
     * state and is handled the same way an update would be.
     */
    private fun requestAuthorizationState() {
        val currentClient = client ?: return
        sendAsync(currentClient, td("GetAuthorizationState")) { result ->
            if (result.javaClass.simpleName == "Error") {
                authCallback?.invoke(
                    TelegramAuthState.Error(result.stringField("message") ?: "TDLib auth state check failed."),
                )
            } else {
                handleAuthorizationState(result)
            }
        }
    }

    /**
     * Finds the private chat with the user's own id. Two calls that run before the cache is filled
     * each ask TDLib, and the last one stores its answer.
     */
    private suspend fun ensureSavedMessagesChatId(): Long {
        savedMessagesChatId?.let { return it }
        val ownUser = send(td("GetMe"))
        val ownUserId = ownUser.longField("id")
        val chat = send(
            td("CreatePrivateChat").apply {
                set("userId", ownUserId)
                set("force", true)
            },
        )
        return chat.longField("id").also { savedMessagesChatId = it }
    }

    /**
     * TDLib reads the document from this absolute path, so the file must stay in place while it is
     * used.
     */
    private fun inputDocument(file: File, caption: String): Any {
        return td("InputMessageDocument").apply {
            set(
                "document",
                td("InputFileLocal").apply {
                    set("path", file.absolutePath)
                },
            )
            set("thumbnail", null)
            set("disableContentTypeDetection", false)
            set("caption", formattedText(caption))
        }
    }

    /**
     * Sends the message, registers the send for cancel and progress, waits for the final message,
     * and then deletes TDLib's cached copy of the upload. Progress and in-flight entries are
     * removed on every path.
     */
    private suspend fun sendDocumentMessage(
        driveItemId: String? = null,
        chatId: Long,
        file: File,
        caption: String,
        onUploadProgress: (uploadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): Any {
        // Not cancellable: once Telegram has the message, a cancel must know it to stop it.
        val pendingMessage = withContext(NonCancellable) { send(
            td("SendMessage").apply {
                set("chatId", chatId)
                set("messageThreadId", 0L)
                set("replyTo", null)
                set("options", null)
                set("replyMarkup", null)
                set("inputMessageContent", inputDocument(file, caption))
            },
        ) }
        // The pending message already names the file being uploaded; this is null when its content
        // has no document.
        val documentFile = pendingMessage.messageDocumentFile()
        val fileId = documentFile?.intField("id")
        val temporaryMessageId = pendingMessage.longField("id")
        // Holds what cancelInFlight needs: the chat, the temporary message id, and the file id if
        // there is one.
        val inFlight = InFlightUpload(chatId, temporaryMessageId, fileId)
        driveItemId?.let {
            inFlightUploads[it] = inFlight
        }
        // Counted so that the wait below knows the part is still moving.
        val progressReports = AtomicLong()
        fileId?.let {
            // Wraps the caller's callback, so each UpdateFile also increases the counter that
            // waitForMessageSend checks.
            pendingUploadProgress[it] = { uploaded, total -> progressReports.incrementAndGet(); onUploadProgress(uploaded, total) }
            // Reports the state already present in the SendMessage answer once, without counting
            // it as progress.
            documentFile.publishUploadProgress(onUploadProgress)
        }

        return try {
            waitForMessageSend(pendingMessage, progressReports::get).also {
                fileId?.let { pendingUploadProgress.remove(it) }
                // A final report at full size, for example 5242880 of 5242880, whatever the last
                // update said.
                onUploadProgress(file.length(), file.length())
                // The cached copy is deleted through the sent message's file id, or through the
                // temporary id when that cannot be read.
                // Not cancellable either, so that a sent message always reaches the caller.
                withContext(NonCancellable) {
                    it.messageDocumentFile()?.intField("id")?.let { uploadedFileId ->
                        deleteLocalFileFromCache(uploadedFileId)
                    } ?: fileId?.let { deleteLocalFileFromCache(it) }
                }
            }
        } catch (error: Throwable) {
            // Removed before any cancel work, so no more progress is reported for a send that
            // failed or was cancelled.
            fileId?.let { pendingUploadProgress.remove(it) }
            // Every chunk of an item sends at once, so each cancelled send stops its own message.
            if (error is CancellationException) withContext(NonCancellable) { cancelInFlight(inFlight) }
            throw error
        } finally {
            // Only this send's own entry goes; another part of the item may have registered since.
            driveItemId?.let { inFlightUploads.remove(it, inFlight) }
        }
    }

    /**
     * Follows content, then document, then document again; returns null at any step that is
     * missing.
     */
    private fun Any.messageDocumentFile(): Any? {
        return field("content")
            ?.field("document")
            ?.field("document")
    }

    /**
     * The total is size if it is positive, otherwise expectedSize if positive, otherwise 0. With
     * size 0, expectedSize 1000, uploadedSize 1200 and the upload not completed, it reports (1000,
     * 1000). With no known total and 300 uploaded, it reports (300, 300).
     */
    private fun Any?.publishUploadProgress(
        onUploadProgress: (uploadedBytes: Long, totalBytes: Long) -> Unit,
    ) {
        val file = this ?: return
        val localSize = file.longFieldOrNull("size")
        val expectedSize = file.longFieldOrNull("expectedSize")
        val totalBytes = listOf(localSize, expectedSize)
            .firstNotNullOfOrNull { size -> size?.takeIf { it > 0L } }
            ?: 0L
        val remote = file.field("remote")
        val uploadedBytes = remote?.longFieldOrNull("uploadedSize") ?: 0L
        val completed = remote?.booleanField("isUploadingCompleted") == true
        // Keep the reported progress within [0, total] when the total size is known.
        val safeUploadedBytes = when {
            completed && totalBytes > 0L -> totalBytes
            totalBytes > 0L -> uploadedBytes.coerceIn(0L, totalBytes)
            else -> uploadedBytes.coerceAtLeast(0L)
        }
        onUploadProgress(
            safeUploadedBytes,
            totalBytes.coerceAtLeast(safeUploadedBytes),
        )
    }

    /**
     * Passes an empty typed TextEntity array, so the caption carries plain text with no
     * formatting.
     */
    private fun formattedText(text: String): Any {
        return td("FormattedText").apply {
            set("text", text)
            set("entities", Array.newInstance(tdClass("TextEntity"), 0))
        }
    }

    /**
     * The result is discarded, but errors and timeouts still throw.
     */
    private suspend fun sendNoResult(function: Any) {
        send(function)
    }

    /**
     * Every call runs on the IO dispatcher with a 45 s limit unless the caller gives another, and a
     * TDLib Error result becomes an IllegalStateException carrying its message.
     */
    private suspend fun send(function: Any, timeoutMillis: Long = TDLIB_TIMEOUT_MS): Any = withContext(Dispatchers.IO) {
        // Fails with IllegalStateException when there is no client, before anything is sent.
        val currentClient = client ?: error("TDLib client is not configured.")
        val deferred = CompletableDeferred<Any>()
        // The handler completes the deferred. After a timeout nothing awaits it, and a late answer
        // is simply dropped.
        sendAsync(currentClient, function) { result ->
            deferred.complete(result)
        }
        val result = try {
            // With Long.MAX_VALUE, as downloadMessageDocumentTo passes, this waits for as long as
            // TDLib takes.
            withTimeout(timeoutMillis) {
                deferred.await()
            }
        } catch (_: TimeoutCancellationException) {
            // Turned into IllegalStateException, so callers' runCatching and catch blocks see an
            // ordinary error rather than a cancellation.
            error("TDLib timed out.")
        }
        if (result.javaClass.simpleName == "Error") {
            error(result.stringField("message") ?: "TDLib returned an error.")
        }
        result
    }

    /**
     * A message without a sendingState has already been sent and is returned as it is.
     */
    private suspend fun waitForMessageSend(message: Any, progressReports: () -> Long): Any {
        if (message.field("sendingState") == null) return message

        val temporaryMessageId = message.longField("id")
        // getOrPut picks up an entry that an early update may already have completed.
        val deferred = pendingMessageSends.getOrPut(temporaryMessageId) { CompletableDeferred() }
        return try {
            var sent: Any? = null
            while (sent == null) {
                val reportsBefore = progressReports()
                sent = try {
                    // Each round waits 180 s. If two progress reports arrive during the first 180
                    // s, the loop waits another 180 s; a round with no reports ends it.
                    withTimeout(MESSAGE_SEND_TIMEOUT_MS) {
                        deferred.await()
                    }
                } catch (timeout: TimeoutCancellationException) {
                    // A part that reported progress meanwhile waits again: it is stalled only after
                    // a whole limit without progress.
                    if (progressReports() == reportsBefore) throw timeout
                    null
                }
            }
            sent
        } catch (_: TimeoutCancellationException) {
            // This catch has to stay above the CancellationException one, because a timeout is
            // also a cancellation. Turning the stall into IllegalStateException keeps
            // sendDocumentMessage from running cancelInFlight.
            error("Telegram upload stalled. Check the network, then retry or cancel.")
        } catch (cancelled: CancellationException) {
            // Marked before the waiter goes, so that a success arriving later is deleted; a send
            // that succeeded already is returned, so that its part is recorded and the cancel
            // deletes it.
            abandonedMessageSends += temporaryMessageId
            pendingMessageSends.remove(temporaryMessageId)
            if (deferred.isCompleted && !deferred.isCancelled) {
                abandonedMessageSends -= temporaryMessageId
                return withContext(NonCancellable) { deferred.await() }
            }
            throw cancelled
        } finally {
            // Removes the entry on every outcome, so no completed waiter stays in the map.
            pendingMessageSends.remove(temporaryMessageId)
        }
    }

    private suspend fun downloadMessageDocumentTo(
        message: Any,
        destination: File,
        deleteLocalAfterCopy: Boolean = true,
    ) {
        // priority 32 is the highest. Offset 0 with limit 0 asks for the whole file, and
        // synchronous makes the call return only once the download is finished, however long a
        // large blob takes, so it has no time limit.
        val fileId = message.documentFileId()
        val file = send(
            td("DownloadFile").apply {
                set("fileId", fileId)
                set("priority", 32)
                set("offset", 0L)
                set("limit", 0L)
                set("synchronous", true)
            },
            timeoutMillis = Long.MAX_VALUE,
        )
        // The path of TDLib's cached copy; a missing path throws before anything is written.
        val localPath = file.field("local")?.stringField("path")
            ?: error("TDLib did not return a local file path.")
        destination.parentFile?.mkdirs()
        // Copied rather than moved, and any existing destination file is replaced.
        File(localPath).copyTo(destination, overwrite = true)
        // DeleteFile runs only after the copy has succeeded, so a failed copy leaves TDLib's file
        // in place.
        if (deleteLocalAfterCopy) {
            deleteLocalFileFromCache(fileId)
        }
    }

    /**
     * Failures are swallowed, so a cached file that is left behind never fails an upload or a
     * download.
     */
    private suspend fun deleteLocalFileFromCache(fileId: Int) {
        runCatching {
            sendNoResult(
                td("DeleteFile").apply {
                    set("fileId", fileId)
                },
            )
        }
    }

    /**
     * Follows the same path as messageDocumentFile but throws one message at whichever step is
     * missing.
     */
    private fun Any.documentFileId(): Int {
        val content = field("content") ?: error("Telegram message does not contain a downloadable document.")
        val document = content.field("document") ?: error("Telegram message does not contain a downloadable document.")
        val file = document.field("document") ?: error("Telegram message does not contain a downloadable document.")
        return file.intField("id") ?: error("Telegram message does not contain a downloadable document.")
    }

    /**
     * Null when the message has no caption or the content is of another kind.
     */
    private fun Any.messageCaption(): String? {
        return field("content")
            ?.field("caption")
            ?.stringField("text")
    }

    /**
     * Converts seconds to milliseconds and falls back to the current time when the date is
     * missing.
     */
    private fun Any.messageCreatedAtMillis(): Long {
        return longFieldOrNull("date")
            ?.times(1000L)
            ?: System.currentTimeMillis()
    }

    // Sends a TDLib function through a reflective Client.ResultHandler proxy.
    private fun sendAsync(client: Any, function: Any, onResult: (Any) -> Unit) {
        val resultHandlerClass = Class.forName("$TDLIB_PACKAGE.Client\$ResultHandler")
        // A new proxy is made for each call, so each one carries only this request's onResult.
        val handler = Proxy.newProxyInstance(
            resultHandlerClass.classLoader,
            arrayOf(resultHandlerClass),
        ) { _, method, args ->
            if (method.name == "onResult" && args != null && args.isNotEmpty()) {
                onResult(args[0])
            }
            null
        }
        // Looked up by the Function class, so any TdApi function object is accepted as the
        // argument.
        client.javaClass.getMethod("send", tdClass("Function"), resultHandlerClass)
            .invoke(client, function, handler)
    }

    private fun td(name: String): Any {
        // Builds an empty TdApi object through its no-argument constructor; the set calls fill it
        // afterwards.
        return tdClass(name).getDeclaredConstructor().newInstance()
    }

    private fun tdClass(name: String): Class<*> {
        return Class.forName("$TDLIB_PACKAGE.TdApi\$$name")
    }

    /**
     * Returns a FileType[] array. A plain object array would not match the field's type, and set
     * would fail without a sound.
     */
    private fun allLocalCacheFileTypes(): Any {
        val fileTypeClass = tdClass("FileType")
        val fileTypes = LOCAL_CACHE_FILE_TYPE_NAMES
            .map { typeName -> td(typeName) }
            .toTypedArray()
        val typedArray = Array.newInstance(fileTypeClass, fileTypes.size)
        fileTypes.forEachIndexed { index, fileType -> Array.set(typedArray, index, fileType) }
        return typedArray
    }

    /**
     * Any failure, such as an unknown field name or a value of the wrong type, is swallowed, and
     * the field keeps its default.
     */
    private fun Any.set(fieldName: String, value: Any?) {
        runCatching {
            javaClass.getField(fieldName).set(this, value)
        }
    }

    /**
     * Null for a missing field, just as for a field that holds null.
     */
    private fun Any.field(fieldName: String): Any? {
        return runCatching {
            javaClass.getField(fieldName).get(this)
        }.getOrNull()
    }

    private fun Any.stringField(fieldName: String): String? {
        return field(fieldName) as? String
    }

    /**
     * The first active username, or null when there are no usernames.
     */
    private fun Any.primaryUsername(): String? {
        val usernames = field("usernames") ?: return null
        return usernames.arrayField("activeUsernames")
            .firstOrNull()
            as? String
    }

    private fun Any.intField(fieldName: String): Int? {
        // Accepts any Number and truncates it to Int; null when the field is missing or not a
        // number.
        return (field(fieldName) as? Number)?.toInt()
    }

    private fun Any.longFieldOrNull(fieldName: String): Long? {
        return (field(fieldName) as? Number)?.toLong()
    }

    private fun Any.booleanField(fieldName: String): Boolean? {
        return field(fieldName) as? Boolean
    }

    /**
     * Like longFieldOrNull, but throws IllegalStateException naming the field.
     */
    private fun Any.longField(fieldName: String): Long {
        return (field(fieldName) as? Number)?.toLong() ?: error("Missing TDLib field: $fieldName")
    }

    /**
     * Empty for a missing field or one that is not an array. Null elements are skipped, and
     * elements of a primitive array come back boxed.
     */
    private fun Any.arrayField(fieldName: String): List<Any> {
        val value = field(fieldName) ?: return emptyList()
        if (!value.javaClass.isArray) return emptyList()
        val result = mutableListOf<Any>()
        for (index in 0 until Array.getLength(value)) {
            Array.get(value, index)?.let { result += it }
        }
        return result
    }

    /**
     * "777:42" gives (777, 42); "a:b" throws NumberFormatException, and "1:2:3" fails the require
     * check.
     */
    private fun parseRemoteId(remoteId: String): Pair<Long, Long> {
        val parts = remoteId.split(":")
        require(parts.size == 2) { "Invalid Telegram remote id." }
        return parts[0].toLong() to parts[1].toLong()
    }

    /**
     * Hashes the vault key with the fixed context appended, so the result differs from a plain
     * SHA-256 of the vault key.
     */
    private fun tdlibDatabaseKey(vaultKeyBytes: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(vaultKeyBytes + TDLIB_DATABASE_KEY_CONTEXT)
    }

    companion object {
        private const val TDLIB_PACKAGE = "org.drinkless.tdlib"
        private const val TDLIB_JNI_LIBRARY = "tdjni"
        /**
         * The default limit in send, 45 s per TDLib call.
         */
        private const val TDLIB_TIMEOUT_MS = 45_000L
        /**
         * The window in which an upload must either finish or report progress before it counts as
         * stalled.
         */
        private const val MESSAGE_SEND_TIMEOUT_MS = 180_000L
        /**
         * Searches and scans compare captions with this exact text.
         */
        private const val MANIFEST_CAPTION = "TeleNav encrypted manifest"
        private const val INDEX_CAPTION = "TeleNav encrypted master index"
        /**
         * Page size for the manifest search.
         */
        private const val MANIFEST_SEARCH_PAGE_SIZE = 100
        /**
         * The scan cap for the history walk, and for the search when a result limit is given.
         */
        private const val MAX_MANIFEST_SCAN_MESSAGES = 500
        private const val HISTORY_PAGE_SIZE = 100
        /**
         * Caps the index history walk, counted in scanned messages.
         */
        private const val MAX_INDEX_HISTORY_SCAN_MESSAGES = 500
        /**
         * Appended to the vault key before hashing in tdlibDatabaseKey.
         */
        private val TDLIB_DATABASE_KEY_CONTEXT = "telenav:tdlib-database:v1"
            .encodeToByteArray()
        /**
         * The file types passed to OptimizeStorage. Each name must exist as a TdApi class, or td
         * throws when the array is built.
         */
        private val LOCAL_CACHE_FILE_TYPE_NAMES = listOf(
            "FileTypeAnimation",
            "FileTypeAudio",
            "FileTypeDocument",
            "FileTypeLivePhotoVideo",
            "FileTypeNotificationSound",
            "FileTypePhoto",
            "FileTypePhotoStory",
            "FileTypeProfilePhoto",
            "FileTypeSecret",
            "FileTypeSecretThumbnail",
            "FileTypeSecure",
            "FileTypeSelfDestructingLivePhotoVideo",
            "FileTypeSelfDestructingPhoto",
            "FileTypeSelfDestructingVideo",
            "FileTypeSelfDestructingVideoNote",
            "FileTypeSelfDestructingVoiceNote",
            "FileTypeSticker",
            "FileTypeThumbnail",
            "FileTypeUnknown",
            "FileTypeVideo",
            "FileTypeVideoNote",
            "FileTypeVideoStory",
            "FileTypeVoiceNote",
            "FileTypeWallpaper",
        )
    }
}
