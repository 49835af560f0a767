/*
 * Room migrations that move the schema from version 1 to 7, one object per step, each adding
 * tables, indices or columns with raw SQL. Room picks them by their start and end versions and
 * runs them in order, so a version 3 database goes through 3 to 4, 4 to 5, 5 to 6 and 6 to 7.
 * Column names, types, nullability and index names must match what Room expects for the entities,
 * or its schema check after migrating throws.
 */
package com.ixrator.card.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Creates upload_job: one row per upload, with an attempt counter, an optional next-attempt time,
 * and the last HTTP status and error fields, which stay NULL until set.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `upload_job` (
                `id` TEXT NOT NULL,
                `segmentId` TEXT NOT NULL,
                `state` TEXT NOT NULL,
                `serverUploadId` TEXT,
                `nextOffsetBytes` INTEGER NOT NULL,
                `attemptCount` INTEGER NOT NULL,
                `nextAttemptAtUtcMs` INTEGER,
                `lastHttpStatus` INTEGER,
                `lastErrorCode` TEXT,
                `lastErrorSafeMessage` TEXT,
                `serverSegmentId` TEXT,
                `serverVerifiedAtUtcMs` INTEGER,
                `createdAtUtcMs` INTEGER NOT NULL,
                `updatedAtUtcMs` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
            """,
        )
        // The index is unique on segmentId, so a segment can have at most one upload job, and a
        // second insert for the same segment breaks the constraint.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_upload_job_segmentId` ON `upload_job` (`segmentId`)",
        )
    }
}

/**
 * Adds the transcript caches: one transcript_cache row per session, and utterance_cache rows keyed
 * by session plus sequence number.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `transcript_cache` (
                `sessionId` TEXT NOT NULL,
                `rawTranscriptId` TEXT,
                `versionNo` INTEGER,
                `modelName` TEXT,
                `pipelineVersion` TEXT,
                `language` TEXT,
                `transcriptState` TEXT NOT NULL,
                `transcriptVersionNo` INTEGER,
                `failedTaskId` TEXT,
                `sessionStartedAtUtcMs` INTEGER NOT NULL,
                `sentenceCount` INTEGER NOT NULL,
                `fetchedAtUtcMs` INTEGER NOT NULL,
                PRIMARY KEY(`sessionId`)
            )
            """,
        )
        // Because the key is (sessionId, sequenceNo), sequence numbers only need to be unique
        // within one session; revised is INTEGER because SQLite has no boolean column type.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `utterance_cache` (
                `sessionId` TEXT NOT NULL,
                `sequenceNo` INTEGER NOT NULL,
                `startOffsetMs` INTEGER NOT NULL,
                `endOffsetMs` INTEGER NOT NULL,
                `text` TEXT NOT NULL,
                `displayText` TEXT NOT NULL,
                `speakerLabel` TEXT,
                `emotion` TEXT,
                `audioType` TEXT,
                `eventsJson` TEXT,
                `revised` INTEGER NOT NULL,
                `revisionVersionNo` INTEGER,
                PRIMARY KEY(`sessionId`, `sequenceNo`)
            )
            """,
        )
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite rejects adding a NOT NULL column without a default, so DEFAULT 0 is required and
        // every existing row gets 0.
        db.execSQL("ALTER TABLE `utterance_cache` ADD COLUMN `segmentSequenceNo` INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The same rule applies to the NOT NULL utteranceId; the three speaker columns below are
        // nullable, so rows already cached get NULL there.
        db.execSQL("ALTER TABLE `utterance_cache` ADD COLUMN `utteranceId` TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE `utterance_cache` ADD COLUMN `speakerProfileId` TEXT")
        db.execSQL("ALTER TABLE `utterance_cache` ADD COLUMN `speakerDisplayName` TEXT")
        db.execSQL("ALTER TABLE `utterance_cache` ADD COLUMN `speakerKind` TEXT")
    }
}

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Creates vad_interval, with one row per (segmentId, sequenceNo) pair and the interval
        // list held as JSON text.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `vad_interval` (
                `id` TEXT NOT NULL,
                `segmentId` TEXT NOT NULL,
                `recordingSessionId` TEXT NOT NULL,
                `sequenceNo` INTEGER NOT NULL,
                `startMs` INTEGER NOT NULL,
                `endMs` INTEGER NOT NULL,
                `source` TEXT NOT NULL,
                `intervalsJson` TEXT NOT NULL,
                `state` TEXT NOT NULL,
                `createdAtUtcMs` INTEGER NOT NULL,
                `updatedAtUtcMs` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
            """,
        )
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_vad_interval_segmentId_sequenceNo` ON `vad_interval` (`segmentId`, `sequenceNo`)",
        )
        // This non-unique index lets rows for one recording session be found without a full table
        // scan.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_vad_interval_recordingSessionId` ON `vad_interval` (`recordingSessionId`)",
        )
    }
}

val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Creates speaker_embedding with the same key and index layout as vad_interval, but it
        // stores the embedding as JSON text along with the model version.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `speaker_embedding` (
                `id` TEXT NOT NULL,
                `segmentId` TEXT NOT NULL,
                `recordingSessionId` TEXT NOT NULL,
                `sequenceNo` INTEGER NOT NULL,
                `startMs` INTEGER NOT NULL,
                `endMs` INTEGER NOT NULL,
                `embeddingJson` TEXT NOT NULL,
                `modelVersion` TEXT NOT NULL,
                `state` TEXT NOT NULL,
                `createdAtUtcMs` INTEGER NOT NULL,
                `updatedAtUtcMs` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
            """,
        )
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_speaker_embedding_segmentId_sequenceNo` ON `speaker_embedding` (`segmentId`, `sequenceNo`)",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_speaker_embedding_recordingSessionId` ON `speaker_embedding` (`recordingSessionId`)",
        )
    }
}
