/*
 * Defines the Room database that holds nine entity tables at schema version 7 and hands out a
 * single shared instance. Callers get it through get, which builds a file-backed database with
 * migrations chained from version 1 to 7. buildInMemory instead creates the current schema
 * directly, with no migrations, and allows queries on the main thread.
 */
package com.ixrator.card.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Raising version needs a matching migration added in build. Without it, Room refuses to open an
 * existing file stored at the older version.
 */
@Database(
    entities = [
        RecordingSessionEntity::class,
        AudioSegmentEntity::class,
        RecordingEventEntity::class,
        UploadJobEntity::class,
        SpeakerEmbeddingEntity::class,
        ListeningSessionEntity::class,
        TranscriptCacheEntity::class,
        VadIntervalEntity::class,
        UtteranceCacheEntity::class,
    ],
    version = 7,
    exportSchema = true,
)
abstract class IxraTorDatabase : RoomDatabase() {
    abstract fun recordingSessionDao(): RecordingSessionDao
    abstract fun audioSegmentDao(): AudioSegmentDao
    abstract fun recordingEventDao(): RecordingEventDao
    abstract fun uploadJobDao(): UploadJobDao
    abstract fun speakerEmbeddingDao(): SpeakerEmbeddingDao
    abstract fun listeningSessionDao(): ListeningSessionDao
    abstract fun transcriptCacheDao(): TranscriptCacheDao
    abstract fun vadIntervalDao(): VadIntervalDao
    abstract fun utteranceCacheDao(): UtteranceCacheDao

    companion object {
        const val DB_NAME = "voice-memory.db"

        /**
         * Volatile so that a thread reading outside the lock sees a fully published instance.
         */
        @Volatile private var instance: IxraTorDatabase? = null

        /**
         * Double-checked locking: the unlocked read is the fast path. The second check inside
         * synchronized stops two racing threads from building two databases. The application
         * context is stored so the singleton does not hold on to an Activity.
         */
        fun get(context: Context): IxraTorDatabase =
            instance ?: synchronized(this) {
                instance ?: build(context.applicationContext).also { instance = it }
            }

        private fun build(context: Context): IxraTorDatabase =
            Room.databaseBuilder(context, IxraTorDatabase::class.java, DB_NAME)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
                .build()

        /** 内存库，不加 migration（由 schema 直接创建），允许主线程查询。 */
        fun buildInMemory(context: Context): IxraTorDatabase =
            Room.inMemoryDatabaseBuilder(context.applicationContext, IxraTorDatabase::class.java)
                .allowMainThreadQueries()
                .build()
    }
}
