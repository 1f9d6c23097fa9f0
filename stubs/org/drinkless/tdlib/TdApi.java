/*
 * Stand-in for TDLib's Java binding (org.drinkless.tdlib.TdApi): no registry serves TDLib and
 * Telegram's servers can't be reached here. Only the classes and fields that
 * com.zallaro.data.telegram.TdLibClientManager reaches by reflection are declared; fields it only
 * sets to null (settings, topicId, senderId, replyTo, options, replyMarkup, thumbnail) are left
 * out, as the manager ignores a missing field. Client.java plays the account.
 */
package org.drinkless.tdlib;

public class TdApi {
    /**
     * Declares no abstract getConstructor() and no constructors beyond the default one, unlike
     * TDLib's binding, where each object returns its constructor identifier from getConstructor()
     * and classes also take their fields as constructor arguments.
     */
    public abstract static class Object {}

    public abstract static class Function extends Object {}

    /**
     * Has only message, while TDLib's Error also carries a numeric error code.
     */
    public static class Error extends Object {
        public String message;
    }

    public static class Ok extends Object {}

    // Authorization.
    public abstract static class AuthorizationState extends Object {}
    public static class AuthorizationStateWaitTdlibParameters extends AuthorizationState {}
    public static class AuthorizationStateWaitPhoneNumber extends AuthorizationState {}
    public static class AuthorizationStateWaitCode extends AuthorizationState {}
    public static class AuthorizationStateWaitPassword extends AuthorizationState {}
    public static class AuthorizationStateReady extends AuthorizationState {}
    public static class AuthorizationStateClosed extends AuthorizationState {}

    public static class SetTdlibParameters extends Function {
        public boolean useTestDc;
        public String databaseDirectory;
        public String filesDirectory;
        public byte[] databaseEncryptionKey;
        public boolean useFileDatabase;
        public boolean useChatInfoDatabase;
        public boolean useMessageDatabase;
        public boolean useSecretChats;
        public int apiId;
        public String apiHash;
        public String systemLanguageCode;
        public String deviceModel;
        public String systemVersion;
        public String applicationVersion;
        public boolean enableStorageOptimizer;
        public boolean ignoreFileNames;
    }

    public static class GetAuthorizationState extends Function {}

    public static class SetAuthenticationPhoneNumber extends Function {
        public String phoneNumber;
    }

    public static class CheckAuthenticationCode extends Function {
        public String code;
    }

    public static class CheckAuthenticationPassword extends Function {
        public String password;
    }

    public static class LogOut extends Function {}

    // Users and chats.
    public static class GetMe extends Function {}

    public static class User extends Object {
        public long id;
        public String firstName;
        public String lastName;
        public String phoneNumber;
        public Usernames usernames;
    }

    public static class Usernames extends Object {
        public String[] activeUsernames;
    }

    public static class CreatePrivateChat extends Function {
        public long userId;
        public boolean force;
    }

    public static class Chat extends Object {
        public long id;
    }

    // Messages.
    public static class Message extends Object {
        public long id;
        public int date;
        public MessageSendingState sendingState;
        public MessageContent content;
    }

    public static class Messages extends Object {
        public Message[] messages;
    }

    public static class FoundChatMessages extends Object {
        public Message[] messages;
        public long nextFromMessageId;
    }

    public abstract static class MessageSendingState extends Object {}
    public static class MessageSendingStatePending extends MessageSendingState {}

    public abstract static class MessageContent extends Object {}

    public static class MessageDocument extends MessageContent {
        public Document document;
        public FormattedText caption;
    }

    public static class Document extends Object {
        public File document;
    }

    public static class FormattedText extends Object {
        public String text;
        public TextEntity[] entities;
    }

    public static class TextEntity extends Object {}

    public abstract static class InputMessageContent extends Object {}

    public static class InputMessageDocument extends InputMessageContent {
        public InputFile document;
        public boolean disableContentTypeDetection;
        public FormattedText caption;
    }

    public abstract static class InputFile extends Object {}

    public static class InputFileLocal extends InputFile {
        public String path;
    }

    public static class SendMessage extends Function {
        public long chatId;
        public long messageThreadId;
        public InputMessageContent inputMessageContent;
    }

    public static class GetMessage extends Function {
        public long chatId;
        public long messageId;
    }

    public static class GetChatPinnedMessage extends Function {
        public long chatId;
    }

    public static class PinChatMessage extends Function {
        public long chatId;
        public long messageId;
        public boolean disableNotification;
        public boolean onlyForSelf;
    }

    public abstract static class SearchMessagesFilter extends Object {}
    public static class SearchMessagesFilterDocument extends SearchMessagesFilter {}

    public static class SearchChatMessages extends Function {
        public long chatId;
        public String query;
        public long fromMessageId;
        public int offset;
        public int limit;
        public SearchMessagesFilter filter;
    }

    public static class GetChatHistory extends Function {
        public long chatId;
        public long fromMessageId;
        public int offset;
        public int limit;
        public boolean onlyLocal;
    }

    public static class DeleteMessages extends Function {
        public long chatId;
        public long[] messageIds;
        public boolean revoke;
    }

    // Files.
    public static class File extends Object {
        public int id;
        public long size;
        public long expectedSize;
        public LocalFile local;
        public RemoteFile remote;
    }

    public static class LocalFile extends Object {
        public String path;
    }

    public static class RemoteFile extends Object {
        public long uploadedSize;
        public boolean isUploadingCompleted;
    }

    public static class DownloadFile extends Function {
        public int fileId;
        public int priority;
        public long offset;
        public long limit;
        public boolean synchronous;
    }

    public static class DeleteFile extends Function {
        public int fileId;
    }

    public static class CancelPreliminaryUploadFile extends Function {
        public int fileId;
    }

    public static class OptimizeStorage extends Function {
        public long size;
        public int ttl;
        public int count;
        public int immunityDelay;
        public FileType[] fileTypes;
        public long[] chatIds;
        public long[] excludeChatIds;
        public boolean returnDeletedFileStatistics;
        public int chatLimit;
    }

    public abstract static class FileType extends Object {}
    public static class FileTypeAnimation extends FileType {}
    public static class FileTypeAudio extends FileType {}
    public static class FileTypeDocument extends FileType {}
    public static class FileTypeLivePhotoVideo extends FileType {}
    public static class FileTypeNotificationSound extends FileType {}
    public static class FileTypePhoto extends FileType {}
    public static class FileTypePhotoStory extends FileType {}
    public static class FileTypeProfilePhoto extends FileType {}
    public static class FileTypeSecret extends FileType {}
    public static class FileTypeSecretThumbnail extends FileType {}
    public static class FileTypeSecure extends FileType {}
    public static class FileTypeSelfDestructingLivePhotoVideo extends FileType {}
    public static class FileTypeSelfDestructingPhoto extends FileType {}
    public static class FileTypeSelfDestructingVideo extends FileType {}
    public static class FileTypeSelfDestructingVideoNote extends FileType {}
    public static class FileTypeSelfDestructingVoiceNote extends FileType {}
    public static class FileTypeSticker extends FileType {}
    public static class FileTypeThumbnail extends FileType {}
    public static class FileTypeUnknown extends FileType {}
    public static class FileTypeVideo extends FileType {}
    public static class FileTypeVideoNote extends FileType {}
    public static class FileTypeVideoStory extends FileType {}
    public static class FileTypeVoiceNote extends FileType {}
    public static class FileTypeWallpaper extends FileType {}

    // Updates.
    public abstract static class Update extends Object {}

    public static class UpdateAuthorizationState extends Update {
        public AuthorizationState authorizationState;
    }

    public static class UpdateMessageSendSucceeded extends Update {
        public Message message;
        public long oldMessageId;
    }

    public static class UpdateMessageSendFailed extends Update {
        public Message message;
        public long oldMessageId;
        public Error error;
    }

    public static class UpdateFile extends Update {
        public File file;
    }
}
