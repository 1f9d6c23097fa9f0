/*
 * Stand-in for TDLib's Java binding (org.drinkless.tdlib.Client): no registry serves TDLib and
 * Telegram's servers can't be reached here. It plays one Telegram account per phone number: sign-in
 * (parameters, phone number, code, a two-step password when one is set, ready; closed on LogOut; the
 * phone number again at the code or password step sends a new code, as TDLib does) and
 * a Saved Messages chat whose document messages keep a copy of each sent file with its caption.
 * Requests are answered on the caller's thread, the updates they cause first, so that the state the
 * repository moves to after configure (the phone number step) is already TDLib's; the first state
 * update comes with the first answer, taken before it, as from TDLib's own thread. Uploads take
 * tdlib.standin.uploadMillis on a timer thread and end with UpdateMessageSendSucceeded (or Failed).
 *
 * System properties:
 *   tdlib.standin.cloud             the "cloud" folder, one subfolder per phone number, so that it
 *                                   outlives the app's own files (default: java.io.tmpdir/tdlib-standin-cloud)
 *   tdlib.standin.password.<phone>  the two-step password of that account, phone as entered (none when unset)
 *   tdlib.standin.uploadMillis      how long a document upload takes (default 200; 0: sent before SendMessage answers)
 *   tdlib.standin.failSends=N       the next N document uploads fail with UpdateMessageSendFailed
 *
 * Any non-empty code signs in. The signed-in phone number is kept in the database directory given by
 * SetTdlibParameters, so a later client with the same directory starts Ready.
 */
package org.drinkless.tdlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Client {
    public interface ResultHandler {
        void onResult(TdApi.Object object);
    }

    /**
     * Empty in this stub, and create ignores both exception handlers; TDLib's ExceptionHandler has
     * an onException method that is called when a handler throws.
     */
    public interface ExceptionHandler {}

    private static final Object LOCK = new Object();
    /** Temporary message ids are the final id plus this offset; file ids equal final message ids. */
    private static final long TEMPORARY_ID_OFFSET = 1L << 32;

    private final ResultHandler updateHandler;
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread worker = new Thread(runnable, "tdlib-stand-in-uploads");
        worker.setDaemon(true);
        return worker;
    });
    private final Map<Long, ScheduledFuture<?>> uploads = new HashMap<>();
    /** The first state update, delivered with the first answer as from TDLib's own thread once create has returned. */
    private List<TdApi.Object> startUpdates = new ArrayList<>();
    private TdApi.AuthorizationState state = new TdApi.AuthorizationStateWaitTdlibParameters();
    private File databaseDirectory;
    private File filesDirectory;
    private String phoneNumber;
    /** Taken when the client is created: a client never reaches a cloud set up after it. */
    private final File cloud = new File(System.getProperty("tdlib.standin.cloud",
            new File(System.getProperty("java.io.tmpdir"), "tdlib-standin-cloud").getPath()));

    private Client(ResultHandler updateHandler) {
        this.updateHandler = updateHandler;
    }

    public static Client create(
            ResultHandler updateHandler,
            ExceptionHandler updateExceptionHandler,
            ExceptionHandler defaultExceptionHandler) {
        Client client = new Client(updateHandler);
        client.setState(client.state, client.startUpdates);
        return client;
    }

    public void send(TdApi.Function query, ResultHandler resultHandler) {
        List<TdApi.Object> updates = new ArrayList<>();
        List<TdApi.Object> started;
        TdApi.Object result;
        synchronized (LOCK) {
            started = startUpdates;
            startUpdates = new ArrayList<>();
            try {
                result = handle(query, updates);
            } catch (Exception e) {
                result = error(e.toString());
            }
        }
        deliver(started);
        deliver(updates);
        resultHandler.onResult(result);
    }

    private TdApi.Object handle(TdApi.Function function, List<TdApi.Object> updates) throws IOException {
        if (function instanceof TdApi.GetAuthorizationState) {
            return state;
        }
        if (function instanceof TdApi.SetTdlibParameters) {
            // The parameters are taken once; a repeat is refused.
            if (!(state instanceof TdApi.AuthorizationStateWaitTdlibParameters)) return error("Unexpected authorization state");
            TdApi.SetTdlibParameters parameters = (TdApi.SetTdlibParameters) function;
            databaseDirectory = new File(parameters.databaseDirectory);
            filesDirectory = new File(parameters.filesDirectory);
            phoneNumber = load(sessionFile()).getProperty("phoneNumber");
            setState(phoneNumber != null
                    ? new TdApi.AuthorizationStateReady()
                    : new TdApi.AuthorizationStateWaitPhoneNumber(), updates);
            return new TdApi.Ok();
        }
        if (function instanceof TdApi.SetAuthenticationPhoneNumber) {
            String phone = ((TdApi.SetAuthenticationPhoneNumber) function).phoneNumber;
            if (!(state instanceof TdApi.AuthorizationStateWaitPhoneNumber || state instanceof TdApi.AuthorizationStateWaitCode
                    || state instanceof TdApi.AuthorizationStateWaitPassword)) return error("Unexpected authorization state");
            if (phone == null || phone.replaceAll("[^0-9]", "").isEmpty()) return error("PHONE_NUMBER_INVALID");
            phoneNumber = phone;
            setState(new TdApi.AuthorizationStateWaitCode(), updates);
            return new TdApi.Ok();
        }
        if (function instanceof TdApi.CheckAuthenticationCode) {
            String code = ((TdApi.CheckAuthenticationCode) function).code;
            if (!(state instanceof TdApi.AuthorizationStateWaitCode)) return error("Unexpected authorization state");
            if (code == null || code.isEmpty()) return error("PHONE_CODE_EMPTY");
            if (password() != null) {
                setState(new TdApi.AuthorizationStateWaitPassword(), updates);
            } else {
                signIn(updates);
            }
            return new TdApi.Ok();
        }
        if (function instanceof TdApi.CheckAuthenticationPassword) {
            String password = ((TdApi.CheckAuthenticationPassword) function).password;
            if (!(state instanceof TdApi.AuthorizationStateWaitPassword)) return error("Unexpected authorization state");
            if (!password().equals(password)) return error("PASSWORD_HASH_INVALID");
            signIn(updates);
            return new TdApi.Ok();
        }
        if (function instanceof TdApi.LogOut) {
            for (long id : new ArrayList<>(uploads.keySet())) cancelUpload(id);
            if (databaseDirectory != null) sessionFile().delete();
            // LogOut goes straight to Closed here, whereas TDLib passes through the LoggingOut and
            // Closing states first.
            setState(new TdApi.AuthorizationStateClosed(), updates);
            return new TdApi.Ok();
        }
        if (function instanceof TdApi.OptimizeStorage && filesDirectory != null) {
            // The request's limits are ignored and every downloaded document is deleted; TDLib
            // removes files according to those limits.
            deleteRecursively(localDocuments());
            return new TdApi.Ok();
        }
        if (!(state instanceof TdApi.AuthorizationStateReady)) {
            return error("Unauthorized");
        }
        if (function instanceof TdApi.GetMe) {
            // The names are fixed and the id is the phone number's digits; TDLib returns the
            // account's own profile, with an id unrelated to the phone number.
            TdApi.User user = new TdApi.User();
            user.id = userId();
            user.firstName = "Stand-in";
            user.lastName = "Account";
            user.phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
            return user;
        }
        if (function instanceof TdApi.CreatePrivateChat) {
            // Only the id is set, whereas TDLib returns the full chat.
            TdApi.Chat chat = new TdApi.Chat();
            chat.id = ((TdApi.CreatePrivateChat) function).userId;
            return chat;
        }
        if (function instanceof TdApi.DownloadFile) {
            // Offset, limit and priority are ignored, and the whole document is copied before the
            // answer; TDLib downloads in the background unless synchronous is set.
            long id = ((TdApi.DownloadFile) function).fileId;
            File document = new File(messages(), id + ".document");
            if (!document.isFile()) return error("File not found");
            File local = localCopy(id);
            local.getParentFile().mkdirs();
            Files.copy(document.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file(id, local.length(), local.getPath(), true);
        }
        if (function instanceof TdApi.DeleteFile) {
            // Only the local copy goes; the document stays in the chat.
            localCopy(((TdApi.DeleteFile) function).fileId).delete();
            return new TdApi.Ok();
        }
        if (function instanceof TdApi.CancelPreliminaryUploadFile) {
            cancelUpload(((TdApi.CancelPreliminaryUploadFile) function).fileId);
            return new TdApi.Ok();
        }
        if (function instanceof TdApi.SendMessage) {
            TdApi.SendMessage send = (TdApi.SendMessage) function;
            if (send.chatId != userId()) return error("Chat not found");
            // Only a document from a local file is accepted. Any other content throws here, and
            // send turns that into an Error, whereas TDLib sends any content.
            TdApi.InputMessageDocument input = (TdApi.InputMessageDocument) send.inputMessageContent;
            Properties account = load(accountFile());
            long id = Long.parseLong(account.getProperty("lastMessageId", "0")) + 1;
            account.setProperty("lastMessageId", String.valueOf(id));
            store(accountFile(), account);
            // The app deletes its file once the upload returns, so the bytes are taken now.
            File source = new File(((TdApi.InputFileLocal) input.document).path);
            Files.copy(source.toPath(), new File(messages(), id + ".uploading").toPath());
            String caption = input.caption == null ? "" : input.caption.text;
            int date = (int) (System.currentTimeMillis() / 1000);
            long uploadMillis = Long.getLong("tdlib.standin.uploadMillis", 200L);
            uploads.put(id, TIMER.schedule(() -> finishUpload(id, date, caption), uploadMillis, TimeUnit.MILLISECONDS));
            // A small document can be sent before SendMessage answers; the timer then finds nothing to do.
            if (uploadMillis == 0L) finishUpload(id, date, caption);
            TdApi.Message temporary = message(id + TEMPORARY_ID_OFFSET, date, caption,
                    file(id, source.length(), source.getPath(), false));
            temporary.sendingState = new TdApi.MessageSendingStatePending();
            return temporary;
        }
        // The rest work on the Saved Messages chat, whose id is the user id.
        long chatId = chatIdOf(function);
        if (chatId != userId()) return error("Chat not found");
        if (function instanceof TdApi.GetMessage) {
            TdApi.Message message = storedMessage(((TdApi.GetMessage) function).messageId);
            return message != null ? message : error("Not Found");
        }
        if (function instanceof TdApi.GetChatPinnedMessage) {
            TdApi.Message message = storedMessage(Long.parseLong(load(accountFile()).getProperty("pinnedMessageId", "0")));
            return message != null ? message : error("Not Found");
        }
        if (function instanceof TdApi.PinChatMessage) {
            // Only one pinned id is kept, so a new pin replaces the old one; TDLib lets a chat
            // hold several pinned messages.
            long id = ((TdApi.PinChatMessage) function).messageId;
            if (storedMessage(id) == null) return error("Message not found");
            Properties account = load(accountFile());
            account.setProperty("pinnedMessageId", String.valueOf(id));
            store(accountFile(), account);
            return new TdApi.Ok();
        }
        if (function instanceof TdApi.DeleteMessages) {
            Properties account = load(accountFile());
            for (long id : ((TdApi.DeleteMessages) function).messageIds) {
                if (id > TEMPORARY_ID_OFFSET) {
                    cancelUpload(id - TEMPORARY_ID_OFFSET);
                    continue;
                }
                new File(messages(), id + ".document").delete();
                new File(messages(), id + ".properties").delete();
                localCopy(id).delete();
                if (account.getProperty("pinnedMessageId", "").equals(String.valueOf(id))) {
                    account.remove("pinnedMessageId");
                }
            }
            store(accountFile(), account);
            return new TdApi.Ok();
        }
        if (function instanceof TdApi.GetChatHistory) {
            TdApi.GetChatHistory history = (TdApi.GetChatHistory) function;
            TdApi.Messages result = new TdApi.Messages();
            // The offset field is ignored, so paging relies only on fromMessageId, unlike TDLib.
            result.messages = page(history.fromMessageId, "", history.limit).toArray(new TdApi.Message[0]);
            return result;
        }
        if (function instanceof TdApi.SearchChatMessages) {
            TdApi.SearchChatMessages search = (TdApi.SearchChatMessages) function;
            List<TdApi.Message> found = page(search.fromMessageId, search.query, search.limit + 1);
            // totalCount stays 0 and the offset field is ignored, whereas TDLib fills and honours
            // both.
            TdApi.FoundChatMessages result = new TdApi.FoundChatMessages();
            boolean more = found.size() > search.limit;
            if (more) found.remove(found.size() - 1);
            result.messages = found.toArray(new TdApi.Message[0]);
            result.nextFromMessageId = more ? found.get(found.size() - 1).id : 0L;
            return result;
        }
        return error("Unsupported by the stand-in: " + function.getClass().getSimpleName());
    }

    private void finishUpload(long id, int date, String caption) {
        List<TdApi.Object> updates = new ArrayList<>();
        synchronized (LOCK) {
            if (uploads.remove(id) == null) return;
            File uploading = new File(messages(), id + ".uploading");
            int failures = Integer.getInteger("tdlib.standin.failSends", 0);
            if (failures > 0) {
                System.setProperty("tdlib.standin.failSends", String.valueOf(failures - 1));
                uploading.delete();
                TdApi.UpdateMessageSendFailed failed = new TdApi.UpdateMessageSendFailed();
                failed.oldMessageId = id + TEMPORARY_ID_OFFSET;
                failed.message = message(id, date, caption, null);
                failed.error = error("Stand-in refused the send (tdlib.standin.failSends)");
                updates.add(failed);
            } else {
                try {
                    Properties properties = new Properties();
                    properties.setProperty("date", String.valueOf(date));
                    properties.setProperty("caption", caption);
                    store(new File(messages(), id + ".properties"), properties);
                    Files.move(uploading.toPath(), new File(messages(), id + ".document").toPath());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                TdApi.Message message = storedMessage(id);
                // A single UpdateFile is sent, at completion; TDLib reports upload progress with
                // repeated UpdateFile updates.
                TdApi.UpdateFile progress = new TdApi.UpdateFile();
                progress.file = ((TdApi.MessageDocument) message.content).document.document;
                updates.add(progress);
                TdApi.UpdateMessageSendSucceeded succeeded = new TdApi.UpdateMessageSendSucceeded();
                succeeded.oldMessageId = id + TEMPORARY_ID_OFFSET;
                succeeded.message = message;
                updates.add(succeeded);
            }
        }
        deliver(updates);
    }

    private void cancelUpload(long id) {
        ScheduledFuture<?> upload = uploads.remove(id);
        if (upload != null) upload.cancel(false);
        new File(messages(), id + ".uploading").delete();
    }

    /** Stored messages older than fromMessageId (0: from the newest), newest first, whose caption contains query. */
    private List<TdApi.Message> page(long fromMessageId, String query, int limit) {
        List<Long> ids = new ArrayList<>();
        String[] names = messages().list();
        for (String name : names == null ? new String[0] : names) {
            if (name.endsWith(".properties")) ids.add(Long.parseLong(name.substring(0, name.indexOf('.'))));
        }
        ids.sort((a, b) -> Long.compare(b, a));
        List<TdApi.Message> result = new ArrayList<>();
        for (long id : ids) {
            if (result.size() >= limit) break;
            if (fromMessageId != 0 && id >= fromMessageId) continue;
            TdApi.Message message = storedMessage(id);
            String caption = ((TdApi.MessageDocument) message.content).caption.text;
            if (query == null || caption.toLowerCase().contains(query.toLowerCase())) result.add(message);
        }
        return result;
    }

    private TdApi.Message storedMessage(long id) {
        Properties properties = load(new File(messages(), id + ".properties"));
        File document = new File(messages(), id + ".document");
        if (properties.isEmpty() || !document.isFile()) return null;
        File local = localCopy(id);
        return message(id, Integer.parseInt(properties.getProperty("date")), properties.getProperty("caption"),
                file(id, document.length(), local.isFile() ? local.getPath() : "", true));
    }

    private static TdApi.Message message(long id, int date, String caption, TdApi.File file) {
        // The chat id, sender and outgoing flag are never set on messages built here, unlike
        // TDLib's messages.
        TdApi.Message message = new TdApi.Message();
        message.id = id;
        message.date = date;
        TdApi.MessageDocument content = new TdApi.MessageDocument();
        content.document = new TdApi.Document();
        content.document.document = file;
        content.caption = new TdApi.FormattedText();
        content.caption.text = caption;
        content.caption.entities = new TdApi.TextEntity[0];
        message.content = content;
        return message;
    }

    private static TdApi.File file(long id, long size, String localPath, boolean uploaded) {
        TdApi.File file = new TdApi.File();
        file.id = (int) id;
        file.size = size;
        file.expectedSize = size;
        // isDownloadingCompleted and downloadedSize stay false and 0 even for a downloaded copy,
        // and only the path shows it; TDLib sets both.
        file.local = new TdApi.LocalFile();
        file.local.path = localPath;
        file.remote = new TdApi.RemoteFile();
        file.remote.uploadedSize = uploaded ? size : 0L;
        file.remote.isUploadingCompleted = uploaded;
        return file;
    }

    private static long chatIdOf(TdApi.Function function) {
        if (function instanceof TdApi.GetMessage) return ((TdApi.GetMessage) function).chatId;
        if (function instanceof TdApi.GetChatPinnedMessage) return ((TdApi.GetChatPinnedMessage) function).chatId;
        if (function instanceof TdApi.PinChatMessage) return ((TdApi.PinChatMessage) function).chatId;
        if (function instanceof TdApi.DeleteMessages) return ((TdApi.DeleteMessages) function).chatId;
        if (function instanceof TdApi.GetChatHistory) return ((TdApi.GetChatHistory) function).chatId;
        if (function instanceof TdApi.SearchChatMessages) return ((TdApi.SearchChatMessages) function).chatId;
        return 0L;
    }

    private void signIn(List<TdApi.Object> updates) throws IOException {
        Properties session = new Properties();
        session.setProperty("phoneNumber", phoneNumber);
        store(sessionFile(), session);
        setState(new TdApi.AuthorizationStateReady(), updates);
    }

    private void setState(TdApi.AuthorizationState newState, List<TdApi.Object> updates) {
        state = newState;
        TdApi.UpdateAuthorizationState update = new TdApi.UpdateAuthorizationState();
        update.authorizationState = newState;
        updates.add(update);
    }

    private void deliver(List<TdApi.Object> updates) {
        for (TdApi.Object update : updates) {
            updateHandler.onResult(update);
        }
    }

    private String password() {
        return System.getProperty("tdlib.standin.password." + phoneNumber);
    }

    private long userId() {
        return Long.parseLong(phoneNumber.replaceAll("[^0-9]", ""));
    }

    private File account() {
        return new File(cloud, phoneNumber.replaceAll("[^0-9]", ""));
    }

    private File accountFile() {
        return new File(account(), "account.properties");
    }

    private File messages() {
        File messages = new File(account(), "messages");
        messages.mkdirs();
        return messages;
    }

    private File sessionFile() {
        return new File(databaseDirectory, "stand-in-session.properties");
    }

    private File localDocuments() {
        return new File(filesDirectory, "documents");
    }

    private File localCopy(long fileId) {
        return new File(localDocuments(), String.valueOf(fileId));
    }

    private static TdApi.Error error(String message) {
        // The error code stays 0, whereas TDLib errors carry a code such as 400.
        TdApi.Error error = new TdApi.Error();
        error.message = message;
        return error;
    }

    private static Properties load(File file) {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }

    private static void store(File file, Properties properties) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }
}
