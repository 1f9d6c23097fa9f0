package com.zallaro.data.transfer.upload

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [UploadSessionEntity::class, UploadChunkEntity::class],
    version = 2,
    exportSchema = true,
)
abstract class UploadRoomDatabase : RoomDatabase() {

    abstract fun uploadDao(): UploadDao

    companion object {
        /**
         * Each added column is NOT NULL with a default, so rows written under version 1 stay valid
         * after ALTER TABLE with no table rebuild.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE upload_sessions ADD COLUMN sourceModifiedAtMillis INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE upload_sessions ADD COLUMN sourceFingerprint TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE uploaded_chunks ADD COLUMN plaintextChecksum TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE uploaded_chunks ADD COLUMN nonceBase64 TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
