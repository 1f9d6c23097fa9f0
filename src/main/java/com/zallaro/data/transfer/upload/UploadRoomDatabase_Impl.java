package com.zallaro.data.transfer.upload;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of UploadRoomDatabase (schema version 2). upload_sessions is keyed by
 * uploadId and uploaded_chunks by (uploadId, chunkIndex), which is what makes the INSERT OR
 * REPLACE statements of UploadDao_Impl act as upserts. The four columns MIGRATION_1_2 adds carry
 * the same defaults here, so a migrated database validates against a freshly created one.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UploadRoomDatabase_Impl extends UploadRoomDatabase {
  private volatile UploadDao _uploadDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `upload_sessions` (`uploadId` TEXT NOT NULL, `sourceUri` TEXT NOT NULL, `sourceModifiedAtMillis` INTEGER NOT NULL DEFAULT 0, `sourceFingerprint` TEXT NOT NULL DEFAULT '', `folderId` TEXT NOT NULL, `fileName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `chunkSize` INTEGER NOT NULL, `uploadState` TEXT NOT NULL, `uploadedBytes` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `completedChunks` INTEGER NOT NULL, `totalChunks` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `message` TEXT NOT NULL, `speedBytesPerSecond` INTEGER NOT NULL, `etaSeconds` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`uploadId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `uploaded_chunks` (`uploadId` TEXT NOT NULL, `chunkIndex` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `telegramPartId` TEXT NOT NULL, `checksum` TEXT NOT NULL, `plaintextChecksum` TEXT NOT NULL DEFAULT '', `nonceBase64` TEXT NOT NULL DEFAULT '', `encryptedSize` INTEGER NOT NULL, `plaintextSize` INTEGER NOT NULL, `uploadedAt` INTEGER NOT NULL, PRIMARY KEY(`uploadId`, `chunkIndex`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0ad39a69e79896ca62d3196b6876631a')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `upload_sessions`");
        db.execSQL("DROP TABLE IF EXISTS `uploaded_chunks`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      /**
       * Runs after a migration: the tables read back from the database must match the ones this
       * class creates, column for column (type, NOT NULL, primary key position and default).
       */
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsUploadSessions = new HashMap<String, TableInfo.Column>(20);
        _columnsUploadSessions.put("uploadId", new TableInfo.Column("uploadId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("sourceUri", new TableInfo.Column("sourceUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("sourceModifiedAtMillis", new TableInfo.Column("sourceModifiedAtMillis", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("sourceFingerprint", new TableInfo.Column("sourceFingerprint", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("folderId", new TableInfo.Column("folderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("mimeType", new TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("chunkSize", new TableInfo.Column("chunkSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("uploadState", new TableInfo.Column("uploadState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("uploadedBytes", new TableInfo.Column("uploadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("totalBytes", new TableInfo.Column("totalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("completedChunks", new TableInfo.Column("completedChunks", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("totalChunks", new TableInfo.Column("totalChunks", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("speedBytesPerSecond", new TableInfo.Column("speedBytesPerSecond", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("etaSeconds", new TableInfo.Column("etaSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadSessions.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUploadSessions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUploadSessions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUploadSessions = new TableInfo("upload_sessions", _columnsUploadSessions, _foreignKeysUploadSessions, _indicesUploadSessions);
        final TableInfo _existingUploadSessions = TableInfo.read(db, "upload_sessions");
        if (!_infoUploadSessions.equals(_existingUploadSessions)) {
          return new RoomOpenHelper.ValidationResult(false, "upload_sessions(com.zallaro.data.transfer.upload.UploadSessionEntity).\n"
                  + " Expected:\n" + _infoUploadSessions + "\n"
                  + " Found:\n" + _existingUploadSessions);
        }
        final HashMap<String, TableInfo.Column> _columnsUploadedChunks = new HashMap<String, TableInfo.Column>(11);
        _columnsUploadedChunks.put("uploadId", new TableInfo.Column("uploadId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadedChunks.put("chunkIndex", new TableInfo.Column("chunkIndex", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadedChunks.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadedChunks.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadedChunks.put("telegramPartId", new TableInfo.Column("telegramPartId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadedChunks.put("checksum", new TableInfo.Column("checksum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadedChunks.put("plaintextChecksum", new TableInfo.Column("plaintextChecksum", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadedChunks.put("nonceBase64", new TableInfo.Column("nonceBase64", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadedChunks.put("encryptedSize", new TableInfo.Column("encryptedSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadedChunks.put("plaintextSize", new TableInfo.Column("plaintextSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadedChunks.put("uploadedAt", new TableInfo.Column("uploadedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUploadedChunks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUploadedChunks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUploadedChunks = new TableInfo("uploaded_chunks", _columnsUploadedChunks, _foreignKeysUploadedChunks, _indicesUploadedChunks);
        final TableInfo _existingUploadedChunks = TableInfo.read(db, "uploaded_chunks");
        if (!_infoUploadedChunks.equals(_existingUploadedChunks)) {
          return new RoomOpenHelper.ValidationResult(false, "uploaded_chunks(com.zallaro.data.transfer.upload.UploadChunkEntity).\n"
                  + " Expected:\n" + _infoUploadedChunks + "\n"
                  + " Found:\n" + _existingUploadedChunks);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0ad39a69e79896ca62d3196b6876631a", "8126e8b1220ac6319f3fb33ccb7b7828");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "upload_sessions", "uploaded_chunks");
  }

  /**
   * Used by UploadDatabase.clear(): both tables are emptied in one transaction, then the WAL is
   * checkpointed and the file vacuumed.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `upload_sessions`");
      _db.execSQL("DELETE FROM `uploaded_chunks`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(UploadDao.class, UploadDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public UploadDao uploadDao() {
    if (_uploadDao != null) {
      return _uploadDao;
    } else {
      synchronized (this) {
        if (_uploadDao == null) {
          _uploadDao = new UploadDao_Impl(this);
        }
        return _uploadDao;
      }
    }
  }
}
