/*
 * Creates, checks and opens the SQLite schema behind the IxraTorDatabase and hands out nine lazily
 * built DAO objects. createOpenHelper wraps a RoomOpenHelper delegate. That delegate creates the
 * tables in a new file, drops and recreates them on a destructive migration, and compares every
 * live table with a hand-built TableInfo when migrations run. onOpen stores the connection and
 * starts the invalidation tracker, which watches only the tables named in
 * createInvalidationTracker. The version number, the hash written into room_master_table and the
 * table lists in the create, drop, validate, track and clear paths must all change together when a
 * table or column changes.
 */
package com.ixrator.card.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * Room implementation of IxraTorDatabase. It holds nine tables at schema version 7. The SQL in
 * createAllTables, the expected TableInfo in onValidateSchema and the identity hash must all
 * describe the same schema, or opening an existing file fails.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class IxraTorDatabase_Impl : IxraTorDatabase() {
  /**
   * Nothing is built until the matching getter is first called; after that the same instance is
   * returned. Kotlin's default lazy mode is synchronized, so two threads racing on the first call
   * still share one DAO. Passing this lets the DAO run its statements through this database.
   */
  private val _listeningSessionDao: Lazy<ListeningSessionDao> = lazy {
    ListeningSessionDao_Impl(this)
  }

  /**
   * Follows the same lazy pattern; the object is reached only through recordingSessionDao().
   */
  private val _recordingSessionDao: Lazy<RecordingSessionDao> = lazy {
    RecordingSessionDao_Impl(this)
  }

  /**
   * Built on first use of audioSegmentDao() and reused afterwards.
   */
  private val _audioSegmentDao: Lazy<AudioSegmentDao> = lazy {
    AudioSegmentDao_Impl(this)
  }

  private val _recordingEventDao: Lazy<RecordingEventDao> = lazy {
    RecordingEventDao_Impl(this)
  }

  /**
   * Built on first use of uploadJobDao(); it shares this database instance with the other DAOs.
   */
  private val _uploadJobDao: Lazy<UploadJobDao> = lazy {
    UploadJobDao_Impl(this)
  }

  private val _transcriptCacheDao: Lazy<TranscriptCacheDao> = lazy {
    TranscriptCacheDao_Impl(this)
  }

  private val _utteranceCacheDao: Lazy<UtteranceCacheDao> = lazy {
    UtteranceCacheDao_Impl(this)
  }

  private val _vadIntervalDao: Lazy<VadIntervalDao> = lazy {
    VadIntervalDao_Impl(this)
  }

  private val _speakerEmbeddingDao: Lazy<SpeakerEmbeddingDao> = lazy {
    SpeakerEmbeddingDao_Impl(this)
  }

  /**
   * The builder calls this while it builds the database. It returns the helper made by the
   * configured factory, with the RoomOpenHelper below installed as its open callback, so all
   * create, upgrade and open events flow through the delegate methods.
   */
  protected override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // The 7 handed to Delegate is compared with the file's stored user_version. A new file goes
    // through createAllTables and onCreate. A file at a lower version goes through the registered
    // migrations, or through dropAllTables and createAllTables when destructive fallback is
    // allowed. The first hash string after the delegate must equal the one inserted into
    // room_master_table, otherwise an existing file at version 7 fails its identity check on open.
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(7) {
      // Runs only against a file with no schema yet, and again right after dropAllTables. IF NOT
      // EXISTS makes each statement harmless if the table is already there. No statement declares
      // a FOREIGN KEY, so SQLite enforces no link between the id columns of different tables.
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        // Every ended* and endReason column allows NULL while the started* columns do not, so a
        // row can be inserted before its end values are known and updated later.
        db.execSQL("CREATE TABLE IF NOT EXISTS `listening_session` (`id` TEXT NOT NULL, `startedAtUtcMs` INTEGER NOT NULL, `endedAtUtcMs` INTEGER, `startedElapsedNs` INTEGER NOT NULL, `endedElapsedNs` INTEGER, `timezoneId` TEXT NOT NULL, `offsetSeconds` INTEGER NOT NULL, `startReason` TEXT NOT NULL, `endReason` TEXT, `nextUploadCheckUtcMs` INTEGER NOT NULL, `state` TEXT NOT NULL, `createdAtUtcMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // mediaPlaybackObserved and favorite are INTEGER NOT NULL with no DEFAULT clause, so every
        // insert must supply both values. listeningSessionId may be NULL, so a recording session
        // need not point to a listening session.
        db.execSQL("CREATE TABLE IF NOT EXISTS `recording_session` (`id` TEXT NOT NULL, `listeningSessionId` TEXT, `mode` TEXT NOT NULL, `startedAtUtcMs` INTEGER NOT NULL, `endedAtUtcMs` INTEGER, `startedElapsedNs` INTEGER NOT NULL, `endedElapsedNs` INTEGER, `timezoneId` TEXT NOT NULL, `state` TEXT NOT NULL, `endReason` TEXT, `mediaPlaybackObserved` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `localRetention` TEXT NOT NULL, `serverRetention` TEXT NOT NULL, `createdAtUtcMs` INTEGER NOT NULL, `updatedAtUtcMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // relativePath is required and temporaryPath is optional. Size, hash, duration and end
        // columns are nullable, so a segment row can exist before those values are filled in.
        db.execSQL("CREATE TABLE IF NOT EXISTS `audio_segment` (`id` TEXT NOT NULL, `recordingSessionId` TEXT NOT NULL, `segmentIndex` INTEGER NOT NULL, `state` TEXT NOT NULL, `relativePath` TEXT NOT NULL, `temporaryPath` TEXT, `codec` TEXT NOT NULL, `sampleRateHz` INTEGER NOT NULL, `channelCount` INTEGER NOT NULL, `bitDepth` INTEGER, `bitrateBps` INTEGER, `startedAtUtcMs` INTEGER NOT NULL, `endedAtUtcMs` INTEGER, `startedElapsedNs` INTEGER NOT NULL, `endedElapsedNs` INTEGER, `firstFrameIndex` INTEGER NOT NULL, `lastFrameIndex` INTEGER, `overlapFramesBefore` INTEGER NOT NULL, `durationMs` INTEGER, `sizeBytes` INTEGER, `sha256` TEXT, `recoveryNote` TEXT, `createdAtUtcMs` INTEGER NOT NULL, `finalizedAtUtcMs` INTEGER, PRIMARY KEY(`id`))")
        // Stops two segments of one recording session from sharing a segmentIndex. A second row
        // with the same (recordingSessionId, segmentIndex), for example ("r1", 0) twice, breaks
        // the constraint and is handled by whatever conflict strategy the inserting DAO uses.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_audio_segment_recordingSessionId_segmentIndex` ON `audio_segment` (`recordingSessionId`, `segmentIndex`)")
        // All three link columns are nullable and unindexed, so an event may name a listening
        // session, a recording session, a segment, any mix of these, or none.
        db.execSQL("CREATE TABLE IF NOT EXISTS `recording_event` (`id` TEXT NOT NULL, `listeningSessionId` TEXT, `recordingSessionId` TEXT, `segmentId` TEXT, `timestampUtcMs` INTEGER NOT NULL, `elapsedNs` INTEGER NOT NULL, `eventCode` TEXT NOT NULL, `severity` TEXT NOT NULL, `safeMetadataJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // nextOffsetBytes and attemptCount are NOT NULL with no default, so a new job row must
        // start them at an explicit value.
        db.execSQL("CREATE TABLE IF NOT EXISTS `upload_job` (`id` TEXT NOT NULL, `segmentId` TEXT NOT NULL, `state` TEXT NOT NULL, `serverUploadId` TEXT, `nextOffsetBytes` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAtUtcMs` INTEGER, `lastHttpStatus` INTEGER, `lastErrorCode` TEXT, `lastErrorSafeMessage` TEXT, `serverSegmentId` TEXT, `serverVerifiedAtUtcMs` INTEGER, `createdAtUtcMs` INTEGER NOT NULL, `updatedAtUtcMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Allows at most one upload_job row per segmentId; a second job for the same segment hits
        // this unique index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_upload_job_segmentId` ON `upload_job` (`segmentId`)")
        // Keyed only by sessionId, so one session holds one cached transcript row and a newer
        // fetch has to replace or update that row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `transcript_cache` (`sessionId` TEXT NOT NULL, `rawTranscriptId` TEXT, `versionNo` INTEGER, `modelName` TEXT, `pipelineVersion` TEXT, `language` TEXT, `transcriptState` TEXT NOT NULL, `transcriptVersionNo` INTEGER, `failedTaskId` TEXT, `sessionStartedAtUtcMs` INTEGER NOT NULL, `sentenceCount` INTEGER NOT NULL, `fetchedAtUtcMs` INTEGER NOT NULL, PRIMARY KEY(`sessionId`))")
        // The composite key lets sequenceNo restart in each session. ("s1", 0) and ("s2", 0) can
        // both exist, but a second ("s1", 0) breaks the key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `utterance_cache` (`sessionId` TEXT NOT NULL, `sequenceNo` INTEGER NOT NULL, `segmentSequenceNo` INTEGER NOT NULL, `utteranceId` TEXT NOT NULL, `speakerProfileId` TEXT, `speakerDisplayName` TEXT, `speakerKind` TEXT, `startOffsetMs` INTEGER NOT NULL, `endOffsetMs` INTEGER NOT NULL, `text` TEXT NOT NULL, `displayText` TEXT NOT NULL, `speakerLabel` TEXT, `emotion` TEXT, `audioType` TEXT, `eventsJson` TEXT, `revised` INTEGER NOT NULL, `revisionVersionNo` INTEGER, PRIMARY KEY(`sessionId`, `sequenceNo`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `vad_interval` (`id` TEXT NOT NULL, `segmentId` TEXT NOT NULL, `recordingSessionId` TEXT NOT NULL, `sequenceNo` INTEGER NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER NOT NULL, `source` TEXT NOT NULL, `intervalsJson` TEXT NOT NULL, `state` TEXT NOT NULL, `createdAtUtcMs` INTEGER NOT NULL, `updatedAtUtcMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Stops two vad_interval rows of one segment from sharing a sequenceNo.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_vad_interval_segmentId_sequenceNo` ON `vad_interval` (`segmentId`, `sequenceNo`)")
        // A non-unique index, so many rows may share a recordingSessionId; it serves lookups by
        // session without scanning the table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_vad_interval_recordingSessionId` ON `vad_interval` (`recordingSessionId`)")
        // Has the same key and index layout as vad_interval, with embeddingJson and modelVersion
        // both required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `speaker_embedding` (`id` TEXT NOT NULL, `segmentId` TEXT NOT NULL, `recordingSessionId` TEXT NOT NULL, `sequenceNo` INTEGER NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER NOT NULL, `embeddingJson` TEXT NOT NULL, `modelVersion` TEXT NOT NULL, `state` TEXT NOT NULL, `createdAtUtcMs` INTEGER NOT NULL, `updatedAtUtcMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Enforces one embedding row per (segmentId, sequenceNo) pair.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_speaker_embedding_segmentId_sequenceNo` ON `speaker_embedding` (`segmentId`, `sequenceNo`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_speaker_embedding_recordingSessionId` ON `speaker_embedding` (`recordingSessionId`)")
        // This bookkeeping table is never dropped or cleared by the methods here, so its row
        // survives dropAllTables and clearAllTables.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row, even when createAllTables runs
        // again after a destructive migration. The hash literal must match the identity hash
        // passed to RoomOpenHelper.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '244d72fec510d64367a2be5c70f286fa')")
      }

      // During a destructive migration, RoomOpenHelper calls this and then createAllTables. SQLite
      // drops each table's indexes with the table, so the index names need no separate DROP INDEX.
      // A table added to createAllTables but left out here would survive the drop, and its CREATE
      // ... IF NOT EXISTS would then keep the old shape.
      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `listening_session`")
        db.execSQL("DROP TABLE IF EXISTS `recording_session`")
        db.execSQL("DROP TABLE IF EXISTS `audio_segment`")
        db.execSQL("DROP TABLE IF EXISTS `recording_event`")
        db.execSQL("DROP TABLE IF EXISTS `upload_job`")
        db.execSQL("DROP TABLE IF EXISTS `transcript_cache`")
        db.execSQL("DROP TABLE IF EXISTS `utterance_cache`")
        db.execSQL("DROP TABLE IF EXISTS `vad_interval`")
        db.execSQL("DROP TABLE IF EXISTS `speaker_embedding`")
        // mCallbacks holds the callbacks registered on the builder and is null when none were
        // added. Copying it to a local means the null check and the loop read the same reference.
        val _callbacks = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      // Runs only after createAllTables on a newly created file, never on a plain open of an
      // existing one.
      public override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      // The connection is stored first so that base-class helpers reached from user callbacks can
      // already use it. The invalidation tracker is set up on this connection before any user
      // onOpen callback runs, so writes made inside those callbacks can be tracked.
      public override fun onOpen(db: SupportSQLiteDatabase) {
        mDatabase = db
        internalInitInvalidationTracker(db)
        val _callbacks = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      // Called before the migration steps run. It clears full-text-search sync triggers, and none
      // of the nine tables here is an FTS table.
      public override fun onPreMigrate(db: SupportSQLiteDatabase) {
        dropFtsSyncTriggers(db)
      }

      // Called after the migration steps; it does nothing in this database.
      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      // Each of the nine tables is checked in the same order. The method returns at the first
      // mismatch, so the message names one table even when several differ. A false result makes
      // RoomOpenHelper throw instead of opening the database.
      public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        // Each Column takes a name, a type affinity, a not-null flag, a position in the primary
        // key (1 for the first key column, 0 for a column outside the key), a default value and a
        // source marker. The map's capacity equals the table's column count.
        val _columnsListeningSession: MutableMap<String, TableInfo.Column> = HashMap(12)
        _columnsListeningSession.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsListeningSession.put("startedAtUtcMs", TableInfo.Column("startedAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsListeningSession.put("endedAtUtcMs", TableInfo.Column("endedAtUtcMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsListeningSession.put("startedElapsedNs", TableInfo.Column("startedElapsedNs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsListeningSession.put("endedElapsedNs", TableInfo.Column("endedElapsedNs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsListeningSession.put("timezoneId", TableInfo.Column("timezoneId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsListeningSession.put("offsetSeconds", TableInfo.Column("offsetSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsListeningSession.put("startReason", TableInfo.Column("startReason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsListeningSession.put("endReason", TableInfo.Column("endReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsListeningSession.put("nextUploadCheckUtcMs", TableInfo.Column("nextUploadCheckUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsListeningSession.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsListeningSession.put("createdAtUtcMs", TableInfo.Column("createdAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean the check expects no foreign keys and no indexes. An index added to
        // listening_session by a migration would therefore fail validation.
        val _foreignKeysListeningSession: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesListeningSession: MutableSet<TableInfo.Index> = HashSet(0)
        val _infoListeningSession: TableInfo = TableInfo("listening_session", _columnsListeningSession, _foreignKeysListeningSession, _indicesListeningSession)
        val _existingListeningSession: TableInfo = TableInfo.read(db, "listening_session")
        // Equality covers the table name, every column's type, nullability and key position, the
        // foreign keys and the indexes. The order in which columns were added to the map does not
        // matter.
        if (!_infoListeningSession.equals(_existingListeningSession)) {
          // The message holds the table name, the entity class and both descriptions, which makes
          // a mismatch readable in the exception that follows.
          return RoomOpenHelper.ValidationResult(false, """
              |listening_session(com.ixrator.card.db.ListeningSessionEntity).
              | Expected:
              |""".trimMargin() + _infoListeningSession + """
              |
              | Found:
              |""".trimMargin() + _existingListeningSession)
        }
        // Every notNull flag here must match the CREATE statement. listeningSessionId is false
        // because that column allows NULL.
        val _columnsRecordingSession: MutableMap<String, TableInfo.Column> = HashMap(16)
        _columnsRecordingSession.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("listeningSessionId", TableInfo.Column("listeningSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("startedAtUtcMs", TableInfo.Column("startedAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("endedAtUtcMs", TableInfo.Column("endedAtUtcMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("startedElapsedNs", TableInfo.Column("startedElapsedNs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("endedElapsedNs", TableInfo.Column("endedElapsedNs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("timezoneId", TableInfo.Column("timezoneId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("endReason", TableInfo.Column("endReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("mediaPlaybackObserved", TableInfo.Column("mediaPlaybackObserved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("localRetention", TableInfo.Column("localRetention", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("serverRetention", TableInfo.Column("serverRetention", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("createdAtUtcMs", TableInfo.Column("createdAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSession.put("updatedAtUtcMs", TableInfo.Column("updatedAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingSession: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesRecordingSession: MutableSet<TableInfo.Index> = HashSet(0)
        val _infoRecordingSession: TableInfo = TableInfo("recording_session", _columnsRecordingSession, _foreignKeysRecordingSession, _indicesRecordingSession)
        val _existingRecordingSession: TableInfo = TableInfo.read(db, "recording_session")
        if (!_infoRecordingSession.equals(_existingRecordingSession)) {
          return RoomOpenHelper.ValidationResult(false, """
              |recording_session(com.ixrator.card.db.RecordingSessionEntity).
              | Expected:
              |""".trimMargin() + _infoRecordingSession + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingSession)
        }
        // This table has the most columns, 24, and each entry below must match createAllTables for
        // name, type and nullability.
        val _columnsAudioSegment: MutableMap<String, TableInfo.Column> = HashMap(24)
        _columnsAudioSegment.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("recordingSessionId", TableInfo.Column("recordingSessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("segmentIndex", TableInfo.Column("segmentIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("relativePath", TableInfo.Column("relativePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("temporaryPath", TableInfo.Column("temporaryPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("codec", TableInfo.Column("codec", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("sampleRateHz", TableInfo.Column("sampleRateHz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("channelCount", TableInfo.Column("channelCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("bitDepth", TableInfo.Column("bitDepth", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("bitrateBps", TableInfo.Column("bitrateBps", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("startedAtUtcMs", TableInfo.Column("startedAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("endedAtUtcMs", TableInfo.Column("endedAtUtcMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("startedElapsedNs", TableInfo.Column("startedElapsedNs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("endedElapsedNs", TableInfo.Column("endedElapsedNs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("firstFrameIndex", TableInfo.Column("firstFrameIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("lastFrameIndex", TableInfo.Column("lastFrameIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("overlapFramesBefore", TableInfo.Column("overlapFramesBefore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("durationMs", TableInfo.Column("durationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("sha256", TableInfo.Column("sha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("recoveryNote", TableInfo.Column("recoveryNote", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("createdAtUtcMs", TableInfo.Column("createdAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegment.put("finalizedAtUtcMs", TableInfo.Column("finalizedAtUtcMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAudioSegment: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        // One index is expected; its capacity of 1 matches the single add below.
        val _indicesAudioSegment: MutableSet<TableInfo.Index> = HashSet(1)
        // The name, the unique flag, the column order and the ASC orders must match the CREATE
        // UNIQUE INDEX statement in createAllTables. Swapping the two columns would fail
        // validation even though the same columns are indexed.
        _indicesAudioSegment.add(TableInfo.Index("index_audio_segment_recordingSessionId_segmentIndex", true, listOf("recordingSessionId", "segmentIndex"), listOf("ASC", "ASC")))
        val _infoAudioSegment: TableInfo = TableInfo("audio_segment", _columnsAudioSegment, _foreignKeysAudioSegment, _indicesAudioSegment)
        val _existingAudioSegment: TableInfo = TableInfo.read(db, "audio_segment")
        if (!_infoAudioSegment.equals(_existingAudioSegment)) {
          return RoomOpenHelper.ValidationResult(false, """
              |audio_segment(com.ixrator.card.db.AudioSegmentEntity).
              | Expected:
              |""".trimMargin() + _infoAudioSegment + """
              |
              | Found:
              |""".trimMargin() + _existingAudioSegment)
        }
        // recording_event expects no indexes, so its three nullable link columns are checked only
        // for type and nullability.
        val _columnsRecordingEvent: MutableMap<String, TableInfo.Column> = HashMap(9)
        _columnsRecordingEvent.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingEvent.put("listeningSessionId", TableInfo.Column("listeningSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingEvent.put("recordingSessionId", TableInfo.Column("recordingSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingEvent.put("segmentId", TableInfo.Column("segmentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingEvent.put("timestampUtcMs", TableInfo.Column("timestampUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingEvent.put("elapsedNs", TableInfo.Column("elapsedNs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingEvent.put("eventCode", TableInfo.Column("eventCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingEvent.put("severity", TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingEvent.put("safeMetadataJson", TableInfo.Column("safeMetadataJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingEvent: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesRecordingEvent: MutableSet<TableInfo.Index> = HashSet(0)
        val _infoRecordingEvent: TableInfo = TableInfo("recording_event", _columnsRecordingEvent, _foreignKeysRecordingEvent, _indicesRecordingEvent)
        val _existingRecordingEvent: TableInfo = TableInfo.read(db, "recording_event")
        if (!_infoRecordingEvent.equals(_existingRecordingEvent)) {
          return RoomOpenHelper.ValidationResult(false, """
              |recording_event(com.ixrator.card.db.RecordingEventEntity).
              | Expected:
              |""".trimMargin() + _infoRecordingEvent + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingEvent)
        }
        // upload_job has 14 columns; the notNull flags set to true match the NOT NULL columns in
        // its CREATE statement.
        val _columnsUploadJob: MutableMap<String, TableInfo.Column> = HashMap(14)
        _columnsUploadJob.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadJob.put("segmentId", TableInfo.Column("segmentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadJob.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadJob.put("serverUploadId", TableInfo.Column("serverUploadId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadJob.put("nextOffsetBytes", TableInfo.Column("nextOffsetBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadJob.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadJob.put("nextAttemptAtUtcMs", TableInfo.Column("nextAttemptAtUtcMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadJob.put("lastHttpStatus", TableInfo.Column("lastHttpStatus", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadJob.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadJob.put("lastErrorSafeMessage", TableInfo.Column("lastErrorSafeMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadJob.put("serverSegmentId", TableInfo.Column("serverSegmentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadJob.put("serverVerifiedAtUtcMs", TableInfo.Column("serverVerifiedAtUtcMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadJob.put("createdAtUtcMs", TableInfo.Column("createdAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadJob.put("updatedAtUtcMs", TableInfo.Column("updatedAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUploadJob: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesUploadJob: MutableSet<TableInfo.Index> = HashSet(1)
        // The expected single-column unique index must match index_upload_job_segmentId in both
        // name and uniqueness.
        _indicesUploadJob.add(TableInfo.Index("index_upload_job_segmentId", true, listOf("segmentId"), listOf("ASC")))
        val _infoUploadJob: TableInfo = TableInfo("upload_job", _columnsUploadJob, _foreignKeysUploadJob, _indicesUploadJob)
        val _existingUploadJob: TableInfo = TableInfo.read(db, "upload_job")
        if (!_infoUploadJob.equals(_existingUploadJob)) {
          return RoomOpenHelper.ValidationResult(false, """
              |upload_job(com.ixrator.card.db.UploadJobEntity).
              | Expected:
              |""".trimMargin() + _infoUploadJob + """
              |
              | Found:
              |""".trimMargin() + _existingUploadJob)
        }
        // sessionId is the only key column, at position 1, matching PRIMARY KEY(`sessionId`).
        val _columnsTranscriptCache: MutableMap<String, TableInfo.Column> = HashMap(12)
        _columnsTranscriptCache.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptCache.put("rawTranscriptId", TableInfo.Column("rawTranscriptId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptCache.put("versionNo", TableInfo.Column("versionNo", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptCache.put("modelName", TableInfo.Column("modelName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptCache.put("pipelineVersion", TableInfo.Column("pipelineVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptCache.put("language", TableInfo.Column("language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptCache.put("transcriptState", TableInfo.Column("transcriptState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptCache.put("transcriptVersionNo", TableInfo.Column("transcriptVersionNo", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptCache.put("failedTaskId", TableInfo.Column("failedTaskId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptCache.put("sessionStartedAtUtcMs", TableInfo.Column("sessionStartedAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptCache.put("sentenceCount", TableInfo.Column("sentenceCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptCache.put("fetchedAtUtcMs", TableInfo.Column("fetchedAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTranscriptCache: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesTranscriptCache: MutableSet<TableInfo.Index> = HashSet(0)
        val _infoTranscriptCache: TableInfo = TableInfo("transcript_cache", _columnsTranscriptCache, _foreignKeysTranscriptCache, _indicesTranscriptCache)
        val _existingTranscriptCache: TableInfo = TableInfo.read(db, "transcript_cache")
        if (!_infoTranscriptCache.equals(_existingTranscriptCache)) {
          return RoomOpenHelper.ValidationResult(false, """
              |transcript_cache(com.ixrator.card.db.TranscriptCacheEntity).
              | Expected:
              |""".trimMargin() + _infoTranscriptCache + """
              |
              | Found:
              |""".trimMargin() + _existingTranscriptCache)
        }
        // utterance_cache is the only table here with a key of more than one column.
        val _columnsUtteranceCache: MutableMap<String, TableInfo.Column> = HashMap(17)
        _columnsUtteranceCache.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Key positions 1 for sessionId and 2 for sequenceNo mirror the order in PRIMARY
        // KEY(`sessionId`, `sequenceNo`). A schema that listed the key columns the other way round
        // would fail this check.
        _columnsUtteranceCache.put("sequenceNo", TableInfo.Column("sequenceNo", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("segmentSequenceNo", TableInfo.Column("segmentSequenceNo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("utteranceId", TableInfo.Column("utteranceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("speakerProfileId", TableInfo.Column("speakerProfileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("speakerDisplayName", TableInfo.Column("speakerDisplayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("speakerKind", TableInfo.Column("speakerKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("startOffsetMs", TableInfo.Column("startOffsetMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("endOffsetMs", TableInfo.Column("endOffsetMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("displayText", TableInfo.Column("displayText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("speakerLabel", TableInfo.Column("speakerLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("emotion", TableInfo.Column("emotion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("audioType", TableInfo.Column("audioType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("eventsJson", TableInfo.Column("eventsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("revised", TableInfo.Column("revised", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUtteranceCache.put("revisionVersionNo", TableInfo.Column("revisionVersionNo", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUtteranceCache: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesUtteranceCache: MutableSet<TableInfo.Index> = HashSet(0)
        val _infoUtteranceCache: TableInfo = TableInfo("utterance_cache", _columnsUtteranceCache, _foreignKeysUtteranceCache, _indicesUtteranceCache)
        val _existingUtteranceCache: TableInfo = TableInfo.read(db, "utterance_cache")
        if (!_infoUtteranceCache.equals(_existingUtteranceCache)) {
          return RoomOpenHelper.ValidationResult(false, """
              |utterance_cache(com.ixrator.card.db.UtteranceCacheEntity).
              | Expected:
              |""".trimMargin() + _infoUtteranceCache + """
              |
              | Found:
              |""".trimMargin() + _existingUtteranceCache)
        }
        // vad_interval expects two indexes, one unique and one not, so both the unique flag and
        // the column lists must match.
        val _columnsVadInterval: MutableMap<String, TableInfo.Column> = HashMap(11)
        _columnsVadInterval.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVadInterval.put("segmentId", TableInfo.Column("segmentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVadInterval.put("recordingSessionId", TableInfo.Column("recordingSessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVadInterval.put("sequenceNo", TableInfo.Column("sequenceNo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVadInterval.put("startMs", TableInfo.Column("startMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVadInterval.put("endMs", TableInfo.Column("endMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVadInterval.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVadInterval.put("intervalsJson", TableInfo.Column("intervalsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVadInterval.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVadInterval.put("createdAtUtcMs", TableInfo.Column("createdAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVadInterval.put("updatedAtUtcMs", TableInfo.Column("updatedAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVadInterval: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesVadInterval: MutableSet<TableInfo.Index> = HashSet(2)
        _indicesVadInterval.add(TableInfo.Index("index_vad_interval_segmentId_sequenceNo", true, listOf("segmentId", "sequenceNo"), listOf("ASC", "ASC")))
        // false marks the non-unique index; an existing unique index of the same name would not
        // match.
        _indicesVadInterval.add(TableInfo.Index("index_vad_interval_recordingSessionId", false, listOf("recordingSessionId"), listOf("ASC")))
        val _infoVadInterval: TableInfo = TableInfo("vad_interval", _columnsVadInterval, _foreignKeysVadInterval, _indicesVadInterval)
        val _existingVadInterval: TableInfo = TableInfo.read(db, "vad_interval")
        if (!_infoVadInterval.equals(_existingVadInterval)) {
          return RoomOpenHelper.ValidationResult(false, """
              |vad_interval(com.ixrator.card.db.VadIntervalEntity).
              | Expected:
              |""".trimMargin() + _infoVadInterval + """
              |
              | Found:
              |""".trimMargin() + _existingVadInterval)
        }
        // speaker_embedding mirrors vad_interval's key and index layout, so a change to one
        // table's layout does not carry over to the other.
        val _columnsSpeakerEmbedding: MutableMap<String, TableInfo.Column> = HashMap(11)
        _columnsSpeakerEmbedding.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerEmbedding.put("segmentId", TableInfo.Column("segmentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerEmbedding.put("recordingSessionId", TableInfo.Column("recordingSessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerEmbedding.put("sequenceNo", TableInfo.Column("sequenceNo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerEmbedding.put("startMs", TableInfo.Column("startMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerEmbedding.put("endMs", TableInfo.Column("endMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerEmbedding.put("embeddingJson", TableInfo.Column("embeddingJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerEmbedding.put("modelVersion", TableInfo.Column("modelVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerEmbedding.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerEmbedding.put("createdAtUtcMs", TableInfo.Column("createdAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerEmbedding.put("updatedAtUtcMs", TableInfo.Column("updatedAtUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSpeakerEmbedding: MutableSet<TableInfo.ForeignKey> = HashSet(0)
        val _indicesSpeakerEmbedding: MutableSet<TableInfo.Index> = HashSet(2)
        // The expected index has the same unique flag and column order as
        // index_speaker_embedding_segmentId_sequenceNo in createAllTables.
        _indicesSpeakerEmbedding.add(TableInfo.Index("index_speaker_embedding_segmentId_sequenceNo", true, listOf("segmentId", "sequenceNo"), listOf("ASC", "ASC")))
        _indicesSpeakerEmbedding.add(TableInfo.Index("index_speaker_embedding_recordingSessionId", false, listOf("recordingSessionId"), listOf("ASC")))
        val _infoSpeakerEmbedding: TableInfo = TableInfo("speaker_embedding", _columnsSpeakerEmbedding, _foreignKeysSpeakerEmbedding, _indicesSpeakerEmbedding)
        val _existingSpeakerEmbedding: TableInfo = TableInfo.read(db, "speaker_embedding")
        if (!_infoSpeakerEmbedding.equals(_existingSpeakerEmbedding)) {
          return RoomOpenHelper.ValidationResult(false, """
              |speaker_embedding(com.ixrator.card.db.SpeakerEmbeddingEntity).
              | Expected:
              |""".trimMargin() + _infoSpeakerEmbedding + """
              |
              | Found:
              |""".trimMargin() + _existingSpeakerEmbedding)
        }
        // Reached only when all nine tables match; a null message marks success.
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "244d72fec510d64367a2be5c70f286fa", "b0631ee53bcc53f9f719ec95edee7749")
    // The file name comes from the builder's configuration. With the framework helper, a null name
    // gives an in-memory database that is lost when it is closed.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    // Which SQLite helper implementation opens the file depends on the factory set in the builder
    // configuration.
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  /**
   * Only the nine table names listed here can be observed. There are no shadow tables and no
   * views, so both maps are empty. A new table left out of this list cannot have observers
   * registered for it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = HashMap(0)
    val _viewTables: MutableMap<String, Set<String>> = HashMap(0)
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "listening_session", "recording_session", "audio_segment", "recording_event", "upload_job", "transcript_cache", "utterance_cache", "vad_interval", "speaker_embedding")
  }

  /**
   * Throws when called on the main thread unless the builder allows main-thread queries. The rows
   * go, but the schema, the indexes and the room_master_table row stay.
   */
  public override fun clearAllTables() {
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      // All nine DELETEs run in one transaction, so a failure partway through rolls back every
      // table, not just the ones already emptied.
      super.beginTransaction()
      _db.execSQL("DELETE FROM `listening_session`")
      _db.execSQL("DELETE FROM `recording_session`")
      _db.execSQL("DELETE FROM `audio_segment`")
      _db.execSQL("DELETE FROM `recording_event`")
      _db.execSQL("DELETE FROM `upload_job`")
      _db.execSQL("DELETE FROM `transcript_cache`")
      _db.execSQL("DELETE FROM `utterance_cache`")
      _db.execSQL("DELETE FROM `vad_interval`")
      _db.execSQL("DELETE FROM `speaker_embedding`")
      // Without this mark, endTransaction in the finally block would roll the deletes back.
      super.setTransactionSuccessful()
    } finally {
      // endTransaction runs in finally, so the transaction is closed even when a DELETE throws.
      super.endTransaction()
      // A FULL checkpoint copies the write-ahead log into the main file before VACUUM. Closing the
      // returned cursor releases it right away.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // VACUUM cannot run inside a transaction. When the caller had an outer transaction open, the
      // space is not reclaimed here, but the rows are still deleted once that outer transaction
      // commits.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares. The builder
   * checks these against the converters it was given, so a missing converter shows up when the
   * database is built, not at query time.
   */
  protected override fun getRequiredTypeConverters(): Map<Class<out Any>, List<Class<out Any>>> {
    val _typeConvertersMap: MutableMap<Class<out Any>, List<Class<out Any>>> = HashMap()
    _typeConvertersMap.put(ListeningSessionDao::class.java, ListeningSessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingSessionDao::class.java, RecordingSessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AudioSegmentDao::class.java, AudioSegmentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingEventDao::class.java, RecordingEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UploadJobDao::class.java, UploadJobDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TranscriptCacheDao::class.java, TranscriptCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UtteranceCacheDao::class.java, UtteranceCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VadIntervalDao::class.java, VadIntervalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SpeakerEmbeddingDao::class.java, SpeakerEmbeddingDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no automatic migration needs a spec class here.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<Class<out AutoMigrationSpec>> = HashSet()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations, so moving a file from an older version to 7 relies on
   * migrations added through the builder or on destructive fallback.
   */
  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList()
    return _autoMigrations
  }

  /**
   * The first call builds the DAO and every later call returns that same object; the other eight
   * getters work the same way.
   */
  public override fun listeningSessionDao(): ListeningSessionDao = _listeningSessionDao.value

  public override fun recordingSessionDao(): RecordingSessionDao = _recordingSessionDao.value

  public override fun audioSegmentDao(): AudioSegmentDao = _audioSegmentDao.value

  /**
   * Returns the single lazily built recording event DAO for this database instance.
   */
  public override fun recordingEventDao(): RecordingEventDao = _recordingEventDao.value

  public override fun uploadJobDao(): UploadJobDao = _uploadJobDao.value

  public override fun transcriptCacheDao(): TranscriptCacheDao = _transcriptCacheDao.value

  public override fun utteranceCacheDao(): UtteranceCacheDao = _utteranceCacheDao.value

  public override fun vadIntervalDao(): VadIntervalDao = _vadIntervalDao.value

  /**
   * The last of the nine getters. A new table's DAO needs a field and a getter like this one, and
   * its name must also be added to the create, drop, validate, tracker, clear and converter lists
   * above.
   */
  public override fun speakerEmbeddingDao(): SpeakerEmbeddingDao = _speakerEmbeddingDao.value
}
