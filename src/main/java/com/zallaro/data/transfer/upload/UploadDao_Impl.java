/*
 * Keeps upload progress in two SQLite tables through Room: one row per upload session and one row
 * per chunk of an upload. Writes are insert-or-replace upserts or deletes, and each runs inside
 * its own database transaction. Reads map each cursor row back into a session or chunk entity by
 * looking up column positions by name. Statements with fixed SQL are compiled once in the
 * constructor and reused, while the two "not in" deletes build their SQL on each call to match the
 * size of the id list. All methods block and use the single database passed to the constructor.
 */
package com.zallaro.data.transfer.upload;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns every call into SQL against `upload_sessions` and `uploaded_chunks` on the calling thread;
 * none of the methods return until the database work is done.
 */
public final class UploadDao_Impl implements UploadDao {
  private final RoomDatabase __db;

  /**
   * Writes one session or a batch of sessions; its placeholder positions 1 to 20 must stay in step
   * with the column list in its query.
   */
  private final EntityInsertionAdapter<UploadSessionEntity> __insertionAdapterOfUploadSessionEntity;

  /**
   * Writes chunk rows; the same 11-column order is used by the query text and by `bind`.
   */
  private final EntityInsertionAdapter<UploadChunkEntity> __insertionAdapterOfUploadChunkEntity;

  /**
   * Each shared statement hands out one compiled statement for reuse through acquire and release,
   * so callers must release what they acquire or later calls compile a fresh copy.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearSessions;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSession;

  private final SharedSQLiteStatement __preparedStmtOfClearChunks;

  private final SharedSQLiteStatement __preparedStmtOfClearAllChunks;

  /**
   * Builds only objects here; no SQL runs until a method is called, and each shared statement
   * compiles its query on first acquire.
   */
  public UploadDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUploadSessionEntity = new EntityInsertionAdapter<UploadSessionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes this an upsert: a row that clashes on a unique or primary key is
        // deleted and the new row written in its place, so every column is overwritten, not
        // merged.
        return "INSERT OR REPLACE INTO `upload_sessions` (`uploadId`,`sourceUri`,`sourceModifiedAtMillis`,`sourceFingerprint`,`folderId`,`fileName`,`mimeType`,`fileSize`,`chunkSize`,`uploadState`,`uploadedBytes`,`totalBytes`,`completedChunks`,`totalChunks`,`retryCount`,`message`,`speedBytesPerSecond`,`etaSeconds`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final UploadSessionEntity entity) {
        // Binds by position, so entry N fills the Nth column named in the query; reordering either
        // side without the other puts values in the wrong columns.
        statement.bindString(1, entity.getUploadId());
        statement.bindString(2, entity.getSourceUri());
        statement.bindLong(3, entity.getSourceModifiedAtMillis());
        statement.bindString(4, entity.getSourceFingerprint());
        statement.bindString(5, entity.getFolderId());
        statement.bindString(6, entity.getFileName());
        statement.bindString(7, entity.getMimeType());
        statement.bindLong(8, entity.getFileSize());
        statement.bindLong(9, entity.getChunkSize());
        statement.bindString(10, entity.getUploadState());
        statement.bindLong(11, entity.getUploadedBytes());
        statement.bindLong(12, entity.getTotalBytes());
        statement.bindLong(13, entity.getCompletedChunks());
        statement.bindLong(14, entity.getTotalChunks());
        statement.bindLong(15, entity.getRetryCount());
        statement.bindString(16, entity.getMessage());
        statement.bindLong(17, entity.getSpeedBytesPerSecond());
        // `etaSeconds` is the one nullable session column; a null becomes SQL NULL here and is
        // restored as null by the `isNull` check in `loadSessions`.
        if (entity.getEtaSeconds() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getEtaSeconds());
        }
        statement.bindLong(19, entity.getCreatedAt());
        statement.bindLong(20, entity.getUpdatedAt());
      }
    };
    this.__insertionAdapterOfUploadChunkEntity = new EntityInsertionAdapter<UploadChunkEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same replace-on-conflict rule as sessions, so writing a chunk again, for example after a
        // retry, overwrites its whole earlier row.
        return "INSERT OR REPLACE INTO `uploaded_chunks` (`uploadId`,`chunkIndex`,`uploaded`,`retryCount`,`telegramPartId`,`checksum`,`plaintextChecksum`,`nonceBase64`,`encryptedSize`,`plaintextSize`,`uploadedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final UploadChunkEntity entity) {
        statement.bindString(1, entity.getUploadId());
        statement.bindLong(2, entity.getChunkIndex());
        // SQLite has no boolean type, so `uploaded` is stored as 1 for true and 0 for false.
        final int _tmp = entity.getUploaded() ? 1 : 0;
        statement.bindLong(3, _tmp);
        statement.bindLong(4, entity.getRetryCount());
        statement.bindString(5, entity.getTelegramPartId());
        statement.bindString(6, entity.getChecksum());
        statement.bindString(7, entity.getPlaintextChecksum());
        statement.bindString(8, entity.getNonceBase64());
        statement.bindLong(9, entity.getEncryptedSize());
        statement.bindLong(10, entity.getPlaintextSize());
        statement.bindLong(11, entity.getUploadedAt());
      }
    };
    this.__preparedStmtOfClearSessions = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every session row; chunk rows are left alone and need `clearAllChunks` or
        // `clearChunks`.
        final String _query = "DELETE FROM upload_sessions";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSession = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM upload_sessions WHERE uploadId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearChunks = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes by upload id only, so all chunks of one upload go at once whatever their index.
        final String _query = "DELETE FROM uploaded_chunks WHERE uploadId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllChunks = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM uploaded_chunks";
        return _query;
      }
    };
  }

  @Override
  public void upsertSession(@NonNull final UploadSessionEntity item) {
    // Checks that this blocking call is not made from inside a suspending Room transaction on this
    // thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Uses the replacing insert, so saving a session that already exists updates it instead of
      // failing.
      __insertionAdapterOfUploadSessionEntity.insert(item);
      // Marks the transaction for commit; if the insert throws, this is skipped and
      // `endTransaction` rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsertSessions(@NonNull final List<UploadSessionEntity> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so either every session is saved or, on an
      // exception, none are; an empty list commits with no change.
      __insertionAdapterOfUploadSessionEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsertChunk(@NonNull final UploadChunkEntity chunk) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Replaces any earlier row with the same key, so callers can record a chunk's progress by
      // writing it again.
      __insertionAdapterOfUploadChunkEntity.insert(chunk);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsertChunks(@NonNull final List<UploadChunkEntity> chunks) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Writes the batch all-or-nothing inside one transaction.
      __insertionAdapterOfUploadChunkEntity.insert(chunks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearSessions() {
    __db.assertNotSuspendingTransaction();
    // Takes the reusable compiled DELETE; the outer finally gives it back even when the delete or
    // commit fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearSessions.acquire();
    try {
      __db.beginTransaction();
      try {
        // Returns the number of rows removed, which is ignored; zero rows is not an error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearSessions.release(_stmt);
    }
  }

  @Override
  public void deleteSession(@NonNull final String uploadId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSession.acquire();
    int _argIndex = 1;
    // Binds the id before the transaction starts; the id fills the single `?` in the WHERE clause.
    _stmt.bindString(_argIndex, uploadId);
    try {
      __db.beginTransaction();
      try {
        // Deletes only the session row; that upload's chunk rows stay until `clearChunks` is
        // called with the same id.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteSession.release(_stmt);
    }
  }

  @Override
  public void clearChunks(@NonNull final String uploadId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearChunks.acquire();
    int _argIndex = 1;
    // Binds the upload id whose chunk rows are removed; an id with no chunks deletes nothing.
    _stmt.bindString(_argIndex, uploadId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearChunks.release(_stmt);
    }
  }

  @Override
  public void clearAllChunks() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllChunks.acquire();
    try {
      __db.beginTransaction();
      try {
        // Empties the chunk table for every upload in one statement.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearAllChunks.release(_stmt);
    }
  }

  @Override
  @NonNull
  public List<UploadSessionEntity> loadSessions() {
    // Sorts oldest first by `createdAt`; rows with equal timestamps have no defined order between
    // them.
    final String _sql = "SELECT * FROM upload_sessions ORDER BY createdAt ASC";
    // Zero arguments, since this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query straight away and returns a cursor over the result; the cursor and query are
    // freed in the finally block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Finds columns by name instead of by position, so a missing column throws here before any
      // row is read.
      final int _cursorIndexOfUploadId = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadId");
      final int _cursorIndexOfSourceUri = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceUri");
      final int _cursorIndexOfSourceModifiedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceModifiedAtMillis");
      final int _cursorIndexOfSourceFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceFingerprint");
      final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfChunkSize = CursorUtil.getColumnIndexOrThrow(_cursor, "chunkSize");
      final int _cursorIndexOfUploadState = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadState");
      final int _cursorIndexOfUploadedBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedBytes");
      final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
      final int _cursorIndexOfCompletedChunks = CursorUtil.getColumnIndexOrThrow(_cursor, "completedChunks");
      final int _cursorIndexOfTotalChunks = CursorUtil.getColumnIndexOrThrow(_cursor, "totalChunks");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfSpeedBytesPerSecond = CursorUtil.getColumnIndexOrThrow(_cursor, "speedBytesPerSecond");
      final int _cursorIndexOfEtaSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "etaSeconds");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      // Sizes the list from the row count so it does not grow while rows are added.
      final List<UploadSessionEntity> _result = new ArrayList<UploadSessionEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final UploadSessionEntity _item;
        final String _tmpUploadId;
        _tmpUploadId = _cursor.getString(_cursorIndexOfUploadId);
        final String _tmpSourceUri;
        _tmpSourceUri = _cursor.getString(_cursorIndexOfSourceUri);
        final long _tmpSourceModifiedAtMillis;
        _tmpSourceModifiedAtMillis = _cursor.getLong(_cursorIndexOfSourceModifiedAtMillis);
        final String _tmpSourceFingerprint;
        _tmpSourceFingerprint = _cursor.getString(_cursorIndexOfSourceFingerprint);
        final String _tmpFolderId;
        _tmpFolderId = _cursor.getString(_cursorIndexOfFolderId);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        final String _tmpMimeType;
        _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        final long _tmpChunkSize;
        _tmpChunkSize = _cursor.getLong(_cursorIndexOfChunkSize);
        final String _tmpUploadState;
        _tmpUploadState = _cursor.getString(_cursorIndexOfUploadState);
        final long _tmpUploadedBytes;
        _tmpUploadedBytes = _cursor.getLong(_cursorIndexOfUploadedBytes);
        final long _tmpTotalBytes;
        _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
        final int _tmpCompletedChunks;
        _tmpCompletedChunks = _cursor.getInt(_cursorIndexOfCompletedChunks);
        final int _tmpTotalChunks;
        _tmpTotalChunks = _cursor.getInt(_cursorIndexOfTotalChunks);
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        final long _tmpSpeedBytesPerSecond;
        _tmpSpeedBytesPerSecond = _cursor.getLong(_cursorIndexOfSpeedBytesPerSecond);
        final Long _tmpEtaSeconds;
        // `getLong` on a NULL column gives 0, so without this check a missing ETA would read back
        // as 0 seconds instead of null.
        if (_cursor.isNull(_cursorIndexOfEtaSeconds)) {
          _tmpEtaSeconds = null;
        } else {
          _tmpEtaSeconds = _cursor.getLong(_cursorIndexOfEtaSeconds);
        }
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final long _tmpUpdatedAt;
        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        // Argument order must match the entity constructor; the cursor reads above follow the same
        // column order.
        _item = new UploadSessionEntity(_tmpUploadId,_tmpSourceUri,_tmpSourceModifiedAtMillis,_tmpSourceFingerprint,_tmpFolderId,_tmpFileName,_tmpMimeType,_tmpFileSize,_tmpChunkSize,_tmpUploadState,_tmpUploadedBytes,_tmpTotalBytes,_tmpCompletedChunks,_tmpTotalChunks,_tmpRetryCount,_tmpMessage,_tmpSpeedBytesPerSecond,_tmpEtaSeconds,_tmpCreatedAt,_tmpUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether mapping succeeds or throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int sessionCount() {
    // Counts every session row whatever its state.
    final String _sql = "SELECT COUNT(*) FROM upload_sessions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, 0 for an empty table; the else branch only covers a cursor
      // that comes back with no rows.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int chunkCount() {
    // Counts chunk rows across all uploads, not for one upload.
    final String _sql = "SELECT COUNT(*) FROM uploaded_chunks";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<UploadChunkEntity> loadChunks(@NonNull final String uploadId) {
    // Returns one upload's chunks in ascending `chunkIndex` order, so the list index matches the
    // chunk order when the indices have no gaps.
    final String _sql = "SELECT * FROM uploaded_chunks WHERE uploadId = ? ORDER BY chunkIndex ASC";
    // One argument slot, filled by the upload id just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds the id as a parameter instead of pasting it into the SQL text.
    _statement.bindString(_argIndex, uploadId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUploadId = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadId");
      final int _cursorIndexOfChunkIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "chunkIndex");
      final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
      final int _cursorIndexOfTelegramPartId = CursorUtil.getColumnIndexOrThrow(_cursor, "telegramPartId");
      final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfPlaintextChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "plaintextChecksum");
      final int _cursorIndexOfNonceBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "nonceBase64");
      final int _cursorIndexOfEncryptedSize = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedSize");
      final int _cursorIndexOfPlaintextSize = CursorUtil.getColumnIndexOrThrow(_cursor, "plaintextSize");
      final int _cursorIndexOfUploadedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedAt");
      final List<UploadChunkEntity> _result = new ArrayList<UploadChunkEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final UploadChunkEntity _item;
        final String _tmpUploadId;
        _tmpUploadId = _cursor.getString(_cursorIndexOfUploadId);
        final int _tmpChunkIndex;
        _tmpChunkIndex = _cursor.getInt(_cursorIndexOfChunkIndex);
        final boolean _tmpUploaded;
        final int _tmp;
        // Any non-zero stored value reads back as true, matching the 1 or 0 written by the
        // insertion adapter.
        _tmp = _cursor.getInt(_cursorIndexOfUploaded);
        _tmpUploaded = _tmp != 0;
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        final String _tmpTelegramPartId;
        _tmpTelegramPartId = _cursor.getString(_cursorIndexOfTelegramPartId);
        final String _tmpChecksum;
        _tmpChecksum = _cursor.getString(_cursorIndexOfChecksum);
        final String _tmpPlaintextChecksum;
        _tmpPlaintextChecksum = _cursor.getString(_cursorIndexOfPlaintextChecksum);
        final String _tmpNonceBase64;
        _tmpNonceBase64 = _cursor.getString(_cursorIndexOfNonceBase64);
        final long _tmpEncryptedSize;
        _tmpEncryptedSize = _cursor.getLong(_cursorIndexOfEncryptedSize);
        final long _tmpPlaintextSize;
        _tmpPlaintextSize = _cursor.getLong(_cursorIndexOfPlaintextSize);
        final long _tmpUploadedAt;
        _tmpUploadedAt = _cursor.getLong(_cursorIndexOfUploadedAt);
        // Argument order must match the chunk entity constructor, as with sessions.
        _item = new UploadChunkEntity(_tmpUploadId,_tmpChunkIndex,_tmpUploaded,_tmpRetryCount,_tmpTelegramPartId,_tmpChecksum,_tmpPlaintextChecksum,_tmpNonceBase64,_tmpEncryptedSize,_tmpPlaintextSize,_tmpUploadedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Keeps only the sessions whose ids are in the list and deletes all others, for example a list
   * of ids "a" and "b" removes every session except those two.
   */
  @Override
  public void deleteSessionsNotIn(@NonNull final List<String> uploadIds) {
    __db.assertNotSuspendingTransaction();
    // The SQL is built on each call because the number of `?` placeholders depends on the list
    // size.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM upload_sessions WHERE uploadId NOT IN (");
    final int _inputSize = uploadIds.size();
    // Adds one comma-separated `?` per id; with three ids the clause becomes `NOT IN (?,?,?)`.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiles a fresh statement each call instead of using a shared one, because its text changes
    // with the list length.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Binds ids in list order starting at position 1, matching the placeholders one to one.
    for (String _item : uploadIds) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // An empty list gives `NOT IN ()`, which SQLite treats as true for every row, so every
      // session is deleted.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes chunk rows whose upload id is not in the list; passing the ids of the surviving
   * sessions removes chunks left over from deleted sessions.
   */
  @Override
  public void deleteChunksNotInSessions(@NonNull final List<String> uploadIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM uploaded_chunks WHERE uploadId NOT IN (");
    final int _inputSize = uploadIds.size();
    // One placeholder per id, built the same way as in `deleteSessionsNotIn`.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : uploadIds) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // Same empty-list rule: `NOT IN ()` matches every row, so an empty list clears all chunks.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Reports the type converters this DAO needs; none are needed, as every column maps to a string,
   * integer or boolean directly.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
