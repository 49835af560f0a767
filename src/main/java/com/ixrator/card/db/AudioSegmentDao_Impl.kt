/*
 * Stores and loads audio segment rows in the `audio_segment` table through Room, mapping each row
 * to and from AudioSegmentEntity. Writes use three prebuilt objects: an insert-or-replace adapter,
 * an update-by-id adapter and a shared statement that changes only `state` and `recoveryNote`.
 * Each write runs inside an explicit transaction. Reads bind their arguments to a pooled query and
 * run it through CoroutinesRoom with a cancellation signal. They look up each column's index by
 * name, then build one entity per cursor row. The positional order of placeholders, bind calls and
 * constructor arguments must agree everywhere, because any mismatch silently moves values into the
 * wrong columns or fields.
 */
package com.ixrator.card.db

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.SharedSQLiteStatement
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable

/**
 * Implements AudioSegmentDao against a single RoomDatabase. The constructor builds both adapters
 * and the shared statement once, and every later call reuses them for the lifetime of the
 * instance.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AudioSegmentDao_Impl(
  __db: RoomDatabase,
) : AudioSegmentDao {
  /**
   * The one database that every adapter, shared statement, query and transaction in this class
   * runs against. The init block assigns it before anything else and never changes it.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole entity with INSERT OR REPLACE. If the new row conflicts with an existing row on
   * a primary key or unique constraint, SQLite deletes the old row and inserts the new one. An
   * upsert therefore overwrites all 24 columns and does not merge them with old values.
   */
  private val __insertionAdapterOfAudioSegmentEntity: EntityInsertionAdapter<AudioSegmentEntity>

  /**
   * Writes a whole entity with UPDATE OR ABORT, matching the row by id. A constraint violation
   * aborts the statement and throws, and an id with no matching row changes nothing.
   */
  private val __updateAdapterOfAudioSegmentEntity: EntityDeletionOrUpdateAdapter<AudioSegmentEntity>

  /**
   * A single compiled statement reused by setState. It touches only the state and recoveryNote
   * columns, so the other 22 columns of the row are left as they were.
   */
  private val __preparedStmtOfSetState: SharedSQLiteStatement
  /**
   * Builds the write helpers in order. Each one captures the same database, so their transactions
   * and statements share one connection pool.
   */
  init {
    this.__db = __db
    this.__insertionAdapterOfAudioSegmentEntity = object : EntityInsertionAdapter<AudioSegmentEntity>(__db) {
      // The 24 column names and 24 placeholders line up one to one with the bind positions 1 to 24
      // below. Adding a column means extending this list, the placeholders and bind together.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `audio_segment` (`id`,`recordingSessionId`,`segmentIndex`,`state`,`relativePath`,`temporaryPath`,`codec`,`sampleRateHz`,`channelCount`,`bitDepth`,`bitrateBps`,`startedAtUtcMs`,`endedAtUtcMs`,`startedElapsedNs`,`endedElapsedNs`,`firstFrameIndex`,`lastFrameIndex`,`overlapFramesBefore`,`durationMs`,`sizeBytes`,`sha256`,`recoveryNote`,`createdAtUtcMs`,`finalizedAtUtcMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds one entity's fields to the insert placeholders. Non-null fields are bound directly.
      // Nullable fields are checked first, so a Kotlin null becomes SQL NULL rather than an empty
      // string or zero.
      protected override fun bind(statement: SupportSQLiteStatement, entity: AudioSegmentEntity) {
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.recordingSessionId)
        // Int fields such as segmentIndex are widened to Long, because the statement binds every
        // integer as a 64-bit value. Widening loses nothing: an index of 7 is stored as 7.
        statement.bindLong(3, entity.segmentIndex.toLong())
        statement.bindString(4, entity.state)
        statement.bindString(5, entity.relativePath)
        // The nullable path is copied to a local before the check. This lets the smart cast make
        // it a non-null String in the else branch.
        val _tmpTemporaryPath: String? = entity.temporaryPath
        if (_tmpTemporaryPath == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpTemporaryPath)
        }
        // Codec, sample rate and channel count are non-null and always bound. For example, 48000
        // Hz and 2 channels are stored as the integers 48000 and 2.
        statement.bindString(7, entity.codec)
        statement.bindLong(8, entity.sampleRateHz.toLong())
        statement.bindLong(9, entity.channelCount.toLong())
        // Bit depth and bitrate are nullable Ints. Either one may be absent, and is then stored as
        // NULL instead of a placeholder number.
        val _tmpBitDepth: Int? = entity.bitDepth
        if (_tmpBitDepth == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpBitDepth.toLong())
        }
        val _tmpBitrateBps: Int? = entity.bitrateBps
        if (_tmpBitrateBps == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpBitrateBps.toLong())
        }
        // The UTC start time is a non-null Long and is bound unchanged.
        statement.bindLong(12, entity.startedAtUtcMs)
        // The end timestamps are nullable and are stored as NULL whenever the entity holds null.
        val _tmpEndedAtUtcMs: Long? = entity.endedAtUtcMs
        if (_tmpEndedAtUtcMs == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpEndedAtUtcMs)
        }
        statement.bindLong(14, entity.startedElapsedNs)
        val _tmpEndedElapsedNs: Long? = entity.endedElapsedNs
        if (_tmpEndedElapsedNs == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpEndedElapsedNs)
        }
        // The first frame index is required, while the last frame index at position 17 may be
        // NULL.
        statement.bindLong(16, entity.firstFrameIndex)
        val _tmpLastFrameIndex: Long? = entity.lastFrameIndex
        if (_tmpLastFrameIndex == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpLastFrameIndex)
        }
        // The overlap count is a non-null Int and is widened like the other Int fields.
        statement.bindLong(18, entity.overlapFramesBefore.toLong())
        val _tmpDurationMs: Long? = entity.durationMs
        if (_tmpDurationMs == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpDurationMs)
        }
        // Size and sha256 may be absent. In that case the insert stores NULL and does not keep any
        // earlier value, because REPLACE writes a fresh row.
        val _tmpSizeBytes: Long? = entity.sizeBytes
        if (_tmpSizeBytes == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpSizeBytes)
        }
        val _tmpSha256: String? = entity.sha256
        if (_tmpSha256 == null) {
          statement.bindNull(21)
        } else {
          statement.bindString(21, _tmpSha256)
        }
        // The recovery note is optional text, and a null note is stored as NULL.
        val _tmpRecoveryNote: String? = entity.recoveryNote
        if (_tmpRecoveryNote == null) {
          statement.bindNull(22)
        } else {
          statement.bindString(22, _tmpRecoveryNote)
        }
        // The creation time is always bound. The finalization time at position 24 may be NULL.
        statement.bindLong(23, entity.createdAtUtcMs)
        val _tmpFinalizedAtUtcMs: Long? = entity.finalizedAtUtcMs
        if (_tmpFinalizedAtUtcMs == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpFinalizedAtUtcMs)
        }
      }
    }
    // The SET list also rewrites id itself. Positions 1 and 25 both receive entity.id, so the key
    // keeps its value and only the row with that id is changed.
    this.__updateAdapterOfAudioSegmentEntity = object : EntityDeletionOrUpdateAdapter<AudioSegmentEntity>(__db) {
      protected override fun createQuery(): String = "UPDATE OR ABORT `audio_segment` SET `id` = ?,`recordingSessionId` = ?,`segmentIndex` = ?,`state` = ?,`relativePath` = ?,`temporaryPath` = ?,`codec` = ?,`sampleRateHz` = ?,`channelCount` = ?,`bitDepth` = ?,`bitrateBps` = ?,`startedAtUtcMs` = ?,`endedAtUtcMs` = ?,`startedElapsedNs` = ?,`endedElapsedNs` = ?,`firstFrameIndex` = ?,`lastFrameIndex` = ?,`overlapFramesBefore` = ?,`durationMs` = ?,`sizeBytes` = ?,`sha256` = ?,`recoveryNote` = ?,`createdAtUtcMs` = ?,`finalizedAtUtcMs` = ? WHERE `id` = ?"

      // Binds positions 1 to 24 exactly as the insert adapter does, then adds the WHERE argument
      // at 25. Both bind bodies must be kept in step with their column lists.
      protected override fun bind(statement: SupportSQLiteStatement, entity: AudioSegmentEntity) {
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.recordingSessionId)
        statement.bindLong(3, entity.segmentIndex.toLong())
        statement.bindString(4, entity.state)
        statement.bindString(5, entity.relativePath)
        // A null temporary path stored through update clears any path the row held before. The
        // update never keeps old column values.
        val _tmpTemporaryPath: String? = entity.temporaryPath
        if (_tmpTemporaryPath == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, _tmpTemporaryPath)
        }
        statement.bindString(7, entity.codec)
        statement.bindLong(8, entity.sampleRateHz.toLong())
        statement.bindLong(9, entity.channelCount.toLong())
        val _tmpBitDepth: Int? = entity.bitDepth
        if (_tmpBitDepth == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpBitDepth.toLong())
        }
        val _tmpBitrateBps: Int? = entity.bitrateBps
        if (_tmpBitrateBps == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpBitrateBps.toLong())
        }
        statement.bindLong(12, entity.startedAtUtcMs)
        val _tmpEndedAtUtcMs: Long? = entity.endedAtUtcMs
        if (_tmpEndedAtUtcMs == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpEndedAtUtcMs)
        }
        statement.bindLong(14, entity.startedElapsedNs)
        val _tmpEndedElapsedNs: Long? = entity.endedElapsedNs
        if (_tmpEndedElapsedNs == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpEndedElapsedNs)
        }
        statement.bindLong(16, entity.firstFrameIndex)
        val _tmpLastFrameIndex: Long? = entity.lastFrameIndex
        if (_tmpLastFrameIndex == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpLastFrameIndex)
        }
        // The overlap and duration fields follow the same pattern as in the insert adapter: a
        // required Int, then a nullable Long that becomes NULL.
        statement.bindLong(18, entity.overlapFramesBefore.toLong())
        val _tmpDurationMs: Long? = entity.durationMs
        if (_tmpDurationMs == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpDurationMs)
        }
        val _tmpSizeBytes: Long? = entity.sizeBytes
        if (_tmpSizeBytes == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpSizeBytes)
        }
        val _tmpSha256: String? = entity.sha256
        if (_tmpSha256 == null) {
          statement.bindNull(21)
        } else {
          statement.bindString(21, _tmpSha256)
        }
        val _tmpRecoveryNote: String? = entity.recoveryNote
        if (_tmpRecoveryNote == null) {
          statement.bindNull(22)
        } else {
          statement.bindString(22, _tmpRecoveryNote)
        }
        statement.bindLong(23, entity.createdAtUtcMs)
        val _tmpFinalizedAtUtcMs: Long? = entity.finalizedAtUtcMs
        if (_tmpFinalizedAtUtcMs == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpFinalizedAtUtcMs)
        }
        // Position 25 is the WHERE id. If an entity's id matches no row, the statement affects
        // zero rows and throws nothing.
        statement.bindString(25, entity.id)
      }
    }
    // The shared statement is compiled once and handed out through acquire and release. setState
    // must return it in a finally block, or later calls cannot reuse it.
    this.__preparedStmtOfSetState = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // The three placeholders are filled in this order: 1 is the new state, 2 is the note and 3
        // is the id of the row to change.
        val _query: String = "UPDATE audio_segment SET state = ?, recoveryNote = ? WHERE id = ?"
        return _query
      }
    }
  }

  /**
   * Runs the insert on Room's executor through CoroutinesRoom.execute, with the in-transaction
   * flag set to true, and suspends the caller until the insert finishes.
   */
  public override suspend fun upsert(segment: AudioSegmentEntity): Unit = CoroutinesRoom.execute(__db, true,
      object : Callable<Unit> {
    public override fun call() {
      // The explicit transaction covers the single insert. A failure partway through leaves the
      // table as it was.
      __db.beginTransaction()
      try {
        // If the insert throws, setTransactionSuccessful is skipped. The endTransaction call in
        // finally then rolls the change back, and the exception reaches the caller.
        __insertionAdapterOfAudioSegmentEntity.insert(segment)
        // The transaction is marked successful only after the insert has returned. endTransaction
        // commits only when this mark is set.
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Replaces every column of an existing row whose id matches. handle returns the number of
   * changed rows, but this method discards it, so the caller cannot tell a missing row from a
   * successful update.
   */
  public override suspend fun update(segment: AudioSegmentEntity): Unit = CoroutinesRoom.execute(__db, true,
      object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        // Runs the UPDATE OR ABORT statement. A constraint violation throws here, the success mark
        // is never set, and the finally block rolls back.
        __updateAdapterOfAudioSegmentEntity.handle(segment)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Changes one row's state and note together in a single statement, inside a transaction. An
   * unknown id updates zero rows without an error.
   */
  public override suspend fun setState(
    id: String,
    state: String,
    note: String?,
  ): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // Takes the shared compiled statement. The arguments are bound before the transaction opens,
      // and the same statement is released afterwards whatever happens.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfSetState.acquire()
      var _argIndex: Int = 1
      // Argument 1 is the state string, which is always non-null.
      _stmt.bindString(_argIndex, state)
      _argIndex = 2
      // A null note binds SQL NULL. Calling setState without a note therefore erases any
      // recoveryNote the row already had; it does not keep it.
      if (note == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, note)
      }
      _argIndex = 3
      // Argument 3 selects the row by id, matching the WHERE clause of the shared SQL.
      _stmt.bindString(_argIndex, id)
      // The outer try guarantees the statement is released even if beginTransaction or the update
      // throws.
      try {
        __db.beginTransaction()
        try {
          // Returns the number of affected rows, but the result is ignored, so a missing id goes
          // unnoticed.
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        // Hands the statement back to its shared slot so the next setState call can reuse it
        // instead of building a new one.
        __preparedStmtOfSetState.release(_stmt)
      }
    }
  })

  /**
   * Returns every segment of one session sorted by segmentIndex, lowest first. For example, rows
   * stored with indexes 2, 0, 1 come back as 0, 1, 2. A session with no rows yields an empty list,
   * not null.
   */
  public override suspend fun forSession(sessionId: String): List<AudioSegmentEntity> {
    val _sql: String = "SELECT * FROM audio_segment WHERE recordingSessionId = ? ORDER BY segmentIndex ASC"
    // Takes a pooled query object with room for one argument. The finally block inside call
    // releases it back to the pool.
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, sessionId)
    // Ties the query to a cancellation signal. Cancelling the calling coroutine can then stop the
    // running query.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // The in-transaction flag is false, so the read runs without an explicit transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<AudioSegmentEntity>> {
      public override fun call(): List<AudioSegmentEntity> {
        // Runs the bound query on the database and returns a cursor that must be closed in the
        // finally block below.
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          // Each column index is looked up by name once, before the loop, and then reused for
          // every row. A renamed or missing column makes getColumnIndexOrThrow throw before any
          // row is read.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfRecordingSessionId: Int = getColumnIndexOrThrow(_cursor, "recordingSessionId")
          val _cursorIndexOfSegmentIndex: Int = getColumnIndexOrThrow(_cursor, "segmentIndex")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfRelativePath: Int = getColumnIndexOrThrow(_cursor, "relativePath")
          val _cursorIndexOfTemporaryPath: Int = getColumnIndexOrThrow(_cursor, "temporaryPath")
          val _cursorIndexOfCodec: Int = getColumnIndexOrThrow(_cursor, "codec")
          val _cursorIndexOfSampleRateHz: Int = getColumnIndexOrThrow(_cursor, "sampleRateHz")
          val _cursorIndexOfChannelCount: Int = getColumnIndexOrThrow(_cursor, "channelCount")
          val _cursorIndexOfBitDepth: Int = getColumnIndexOrThrow(_cursor, "bitDepth")
          val _cursorIndexOfBitrateBps: Int = getColumnIndexOrThrow(_cursor, "bitrateBps")
          val _cursorIndexOfStartedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "startedAtUtcMs")
          val _cursorIndexOfEndedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "endedAtUtcMs")
          val _cursorIndexOfStartedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "startedElapsedNs")
          val _cursorIndexOfEndedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "endedElapsedNs")
          val _cursorIndexOfFirstFrameIndex: Int = getColumnIndexOrThrow(_cursor, "firstFrameIndex")
          val _cursorIndexOfLastFrameIndex: Int = getColumnIndexOrThrow(_cursor, "lastFrameIndex")
          val _cursorIndexOfOverlapFramesBefore: Int = getColumnIndexOrThrow(_cursor, "overlapFramesBefore")
          val _cursorIndexOfDurationMs: Int = getColumnIndexOrThrow(_cursor, "durationMs")
          val _cursorIndexOfSizeBytes: Int = getColumnIndexOrThrow(_cursor, "sizeBytes")
          val _cursorIndexOfSha256: Int = getColumnIndexOrThrow(_cursor, "sha256")
          val _cursorIndexOfRecoveryNote: Int = getColumnIndexOrThrow(_cursor, "recoveryNote")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "createdAtUtcMs")
          val _cursorIndexOfFinalizedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "finalizedAtUtcMs")
          // The list is sized to the cursor's row count, so adding the rows does not need to grow
          // it.
          val _result: MutableList<AudioSegmentEntity> = ArrayList<AudioSegmentEntity>(_cursor.getCount())
          // The cursor starts before the first row. moveToNext returns false at once on an empty
          // result, leaving the list empty.
          while (_cursor.moveToNext()) {
            val _item: AudioSegmentEntity
            val _tmpId: String
            // Required columns are read straight into non-null locals. A NULL in one of them fails
            // the non-null check at this assignment and does not produce an entity.
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpRecordingSessionId: String
            _tmpRecordingSessionId = _cursor.getString(_cursorIndexOfRecordingSessionId)
            val _tmpSegmentIndex: Int
            _tmpSegmentIndex = _cursor.getInt(_cursorIndexOfSegmentIndex)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpRelativePath: String
            _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath)
            // Nullable columns are tested with isNull first. getInt and getLong return primitives
            // and cannot report a missing value themselves.
            val _tmpTemporaryPath: String?
            if (_cursor.isNull(_cursorIndexOfTemporaryPath)) {
              _tmpTemporaryPath = null
            } else {
              _tmpTemporaryPath = _cursor.getString(_cursorIndexOfTemporaryPath)
            }
            val _tmpCodec: String
            _tmpCodec = _cursor.getString(_cursorIndexOfCodec)
            val _tmpSampleRateHz: Int
            _tmpSampleRateHz = _cursor.getInt(_cursorIndexOfSampleRateHz)
            val _tmpChannelCount: Int
            _tmpChannelCount = _cursor.getInt(_cursorIndexOfChannelCount)
            // Bit depth and bitrate follow the same rule, so an absent value comes back as null
            // and not as a number.
            val _tmpBitDepth: Int?
            if (_cursor.isNull(_cursorIndexOfBitDepth)) {
              _tmpBitDepth = null
            } else {
              _tmpBitDepth = _cursor.getInt(_cursorIndexOfBitDepth)
            }
            val _tmpBitrateBps: Int?
            if (_cursor.isNull(_cursorIndexOfBitrateBps)) {
              _tmpBitrateBps = null
            } else {
              _tmpBitrateBps = _cursor.getInt(_cursorIndexOfBitrateBps)
            }
            val _tmpStartedAtUtcMs: Long
            _tmpStartedAtUtcMs = _cursor.getLong(_cursorIndexOfStartedAtUtcMs)
            val _tmpEndedAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfEndedAtUtcMs)) {
              _tmpEndedAtUtcMs = null
            } else {
              _tmpEndedAtUtcMs = _cursor.getLong(_cursorIndexOfEndedAtUtcMs)
            }
            val _tmpStartedElapsedNs: Long
            _tmpStartedElapsedNs = _cursor.getLong(_cursorIndexOfStartedElapsedNs)
            val _tmpEndedElapsedNs: Long?
            if (_cursor.isNull(_cursorIndexOfEndedElapsedNs)) {
              _tmpEndedElapsedNs = null
            } else {
              _tmpEndedElapsedNs = _cursor.getLong(_cursorIndexOfEndedElapsedNs)
            }
            // firstFrameIndex is read as a required Long, and lastFrameIndex may come back null.
            val _tmpFirstFrameIndex: Long
            _tmpFirstFrameIndex = _cursor.getLong(_cursorIndexOfFirstFrameIndex)
            val _tmpLastFrameIndex: Long?
            if (_cursor.isNull(_cursorIndexOfLastFrameIndex)) {
              _tmpLastFrameIndex = null
            } else {
              _tmpLastFrameIndex = _cursor.getLong(_cursorIndexOfLastFrameIndex)
            }
            val _tmpOverlapFramesBefore: Int
            _tmpOverlapFramesBefore = _cursor.getInt(_cursorIndexOfOverlapFramesBefore)
            val _tmpDurationMs: Long?
            if (_cursor.isNull(_cursorIndexOfDurationMs)) {
              _tmpDurationMs = null
            } else {
              _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs)
            }
            val _tmpSizeBytes: Long?
            if (_cursor.isNull(_cursorIndexOfSizeBytes)) {
              _tmpSizeBytes = null
            } else {
              _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes)
            }
            val _tmpSha256: String?
            if (_cursor.isNull(_cursorIndexOfSha256)) {
              _tmpSha256 = null
            } else {
              _tmpSha256 = _cursor.getString(_cursorIndexOfSha256)
            }
            val _tmpRecoveryNote: String?
            if (_cursor.isNull(_cursorIndexOfRecoveryNote)) {
              _tmpRecoveryNote = null
            } else {
              _tmpRecoveryNote = _cursor.getString(_cursorIndexOfRecoveryNote)
            }
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            val _tmpFinalizedAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfFinalizedAtUtcMs)) {
              _tmpFinalizedAtUtcMs = null
            } else {
              _tmpFinalizedAtUtcMs = _cursor.getLong(_cursorIndexOfFinalizedAtUtcMs)
            }
            // The constructor takes its 24 arguments by position, in the same order as the table's
            // columns. Swapping two fields of the same type here would compile and silently mix up
            // the values.
            _item = AudioSegmentEntity(_tmpId,_tmpRecordingSessionId,_tmpSegmentIndex,_tmpState,_tmpRelativePath,_tmpTemporaryPath,_tmpCodec,_tmpSampleRateHz,_tmpChannelCount,_tmpBitDepth,_tmpBitrateBps,_tmpStartedAtUtcMs,_tmpEndedAtUtcMs,_tmpStartedElapsedNs,_tmpEndedElapsedNs,_tmpFirstFrameIndex,_tmpLastFrameIndex,_tmpOverlapFramesBefore,_tmpDurationMs,_tmpSizeBytes,_tmpSha256,_tmpRecoveryNote,_tmpCreatedAtUtcMs,_tmpFinalizedAtUtcMs)
            _result.add(_item)
          }
          // Returns the filled list. The finally block still runs after this return and frees the
          // cursor and the query.
          return _result
        } finally {
          // The cursor is closed before the query is released. Both steps run even if mapping a
          // row throws.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns every segment of every session, newest start first. Starts of 1000, 3000 and 2000 ms
   * come back as 3000, 2000, 1000. The query does not fix the order of rows with equal start
   * times.
   */
  public override suspend fun all(): List<AudioSegmentEntity> {
    val _sql: String = "SELECT * FROM audio_segment ORDER BY startedAtUtcMs DESC"
    // The query takes zero arguments, so nothing is bound before it runs.
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<AudioSegmentEntity>> {
      public override fun call(): List<AudioSegmentEntity> {
        // The cursor covers the whole table, so its size grows with every stored segment.
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          // The same name-based index lookup as in forSession. The mapping below must stay
          // identical across all three full-row readers.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfRecordingSessionId: Int = getColumnIndexOrThrow(_cursor, "recordingSessionId")
          val _cursorIndexOfSegmentIndex: Int = getColumnIndexOrThrow(_cursor, "segmentIndex")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfRelativePath: Int = getColumnIndexOrThrow(_cursor, "relativePath")
          val _cursorIndexOfTemporaryPath: Int = getColumnIndexOrThrow(_cursor, "temporaryPath")
          val _cursorIndexOfCodec: Int = getColumnIndexOrThrow(_cursor, "codec")
          val _cursorIndexOfSampleRateHz: Int = getColumnIndexOrThrow(_cursor, "sampleRateHz")
          val _cursorIndexOfChannelCount: Int = getColumnIndexOrThrow(_cursor, "channelCount")
          val _cursorIndexOfBitDepth: Int = getColumnIndexOrThrow(_cursor, "bitDepth")
          val _cursorIndexOfBitrateBps: Int = getColumnIndexOrThrow(_cursor, "bitrateBps")
          val _cursorIndexOfStartedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "startedAtUtcMs")
          val _cursorIndexOfEndedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "endedAtUtcMs")
          val _cursorIndexOfStartedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "startedElapsedNs")
          val _cursorIndexOfEndedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "endedElapsedNs")
          val _cursorIndexOfFirstFrameIndex: Int = getColumnIndexOrThrow(_cursor, "firstFrameIndex")
          val _cursorIndexOfLastFrameIndex: Int = getColumnIndexOrThrow(_cursor, "lastFrameIndex")
          val _cursorIndexOfOverlapFramesBefore: Int = getColumnIndexOrThrow(_cursor, "overlapFramesBefore")
          val _cursorIndexOfDurationMs: Int = getColumnIndexOrThrow(_cursor, "durationMs")
          val _cursorIndexOfSizeBytes: Int = getColumnIndexOrThrow(_cursor, "sizeBytes")
          val _cursorIndexOfSha256: Int = getColumnIndexOrThrow(_cursor, "sha256")
          val _cursorIndexOfRecoveryNote: Int = getColumnIndexOrThrow(_cursor, "recoveryNote")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "createdAtUtcMs")
          val _cursorIndexOfFinalizedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "finalizedAtUtcMs")
          // Holds one entity per row, in the descending start-time order given by the SQL.
          val _result: MutableList<AudioSegmentEntity> = ArrayList<AudioSegmentEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: AudioSegmentEntity
            val _tmpId: String
            // A NULL in a required text column fails its non-null assignment here, just as it does
            // in forSession.
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpRecordingSessionId: String
            _tmpRecordingSessionId = _cursor.getString(_cursorIndexOfRecordingSessionId)
            val _tmpSegmentIndex: Int
            _tmpSegmentIndex = _cursor.getInt(_cursorIndexOfSegmentIndex)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpRelativePath: String
            _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath)
            // Optional columns come back null exactly when the stored value is NULL.
            val _tmpTemporaryPath: String?
            if (_cursor.isNull(_cursorIndexOfTemporaryPath)) {
              _tmpTemporaryPath = null
            } else {
              _tmpTemporaryPath = _cursor.getString(_cursorIndexOfTemporaryPath)
            }
            val _tmpCodec: String
            _tmpCodec = _cursor.getString(_cursorIndexOfCodec)
            val _tmpSampleRateHz: Int
            _tmpSampleRateHz = _cursor.getInt(_cursorIndexOfSampleRateHz)
            val _tmpChannelCount: Int
            _tmpChannelCount = _cursor.getInt(_cursorIndexOfChannelCount)
            val _tmpBitDepth: Int?
            if (_cursor.isNull(_cursorIndexOfBitDepth)) {
              _tmpBitDepth = null
            } else {
              _tmpBitDepth = _cursor.getInt(_cursorIndexOfBitDepth)
            }
            val _tmpBitrateBps: Int?
            if (_cursor.isNull(_cursorIndexOfBitrateBps)) {
              _tmpBitrateBps = null
            } else {
              _tmpBitrateBps = _cursor.getInt(_cursorIndexOfBitrateBps)
            }
            val _tmpStartedAtUtcMs: Long
            _tmpStartedAtUtcMs = _cursor.getLong(_cursorIndexOfStartedAtUtcMs)
            val _tmpEndedAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfEndedAtUtcMs)) {
              _tmpEndedAtUtcMs = null
            } else {
              _tmpEndedAtUtcMs = _cursor.getLong(_cursorIndexOfEndedAtUtcMs)
            }
            val _tmpStartedElapsedNs: Long
            _tmpStartedElapsedNs = _cursor.getLong(_cursorIndexOfStartedElapsedNs)
            val _tmpEndedElapsedNs: Long?
            if (_cursor.isNull(_cursorIndexOfEndedElapsedNs)) {
              _tmpEndedElapsedNs = null
            } else {
              _tmpEndedElapsedNs = _cursor.getLong(_cursorIndexOfEndedElapsedNs)
            }
            val _tmpFirstFrameIndex: Long
            _tmpFirstFrameIndex = _cursor.getLong(_cursorIndexOfFirstFrameIndex)
            val _tmpLastFrameIndex: Long?
            if (_cursor.isNull(_cursorIndexOfLastFrameIndex)) {
              _tmpLastFrameIndex = null
            } else {
              _tmpLastFrameIndex = _cursor.getLong(_cursorIndexOfLastFrameIndex)
            }
            val _tmpOverlapFramesBefore: Int
            _tmpOverlapFramesBefore = _cursor.getInt(_cursorIndexOfOverlapFramesBefore)
            val _tmpDurationMs: Long?
            if (_cursor.isNull(_cursorIndexOfDurationMs)) {
              _tmpDurationMs = null
            } else {
              _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs)
            }
            val _tmpSizeBytes: Long?
            if (_cursor.isNull(_cursorIndexOfSizeBytes)) {
              _tmpSizeBytes = null
            } else {
              _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes)
            }
            val _tmpSha256: String?
            if (_cursor.isNull(_cursorIndexOfSha256)) {
              _tmpSha256 = null
            } else {
              _tmpSha256 = _cursor.getString(_cursorIndexOfSha256)
            }
            val _tmpRecoveryNote: String?
            if (_cursor.isNull(_cursorIndexOfRecoveryNote)) {
              _tmpRecoveryNote = null
            } else {
              _tmpRecoveryNote = _cursor.getString(_cursorIndexOfRecoveryNote)
            }
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            val _tmpFinalizedAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfFinalizedAtUtcMs)) {
              _tmpFinalizedAtUtcMs = null
            } else {
              _tmpFinalizedAtUtcMs = _cursor.getLong(_cursorIndexOfFinalizedAtUtcMs)
            }
            // The entity is built positionally, in the same field order as the insert adapter
            // binds it.
            _item = AudioSegmentEntity(_tmpId,_tmpRecordingSessionId,_tmpSegmentIndex,_tmpState,_tmpRelativePath,_tmpTemporaryPath,_tmpCodec,_tmpSampleRateHz,_tmpChannelCount,_tmpBitDepth,_tmpBitrateBps,_tmpStartedAtUtcMs,_tmpEndedAtUtcMs,_tmpStartedElapsedNs,_tmpEndedElapsedNs,_tmpFirstFrameIndex,_tmpLastFrameIndex,_tmpOverlapFramesBefore,_tmpDurationMs,_tmpSizeBytes,_tmpSha256,_tmpRecoveryNote,_tmpCreatedAtUtcMs,_tmpFinalizedAtUtcMs)
            _result.add(_item)
          }
          // An empty table yields an empty list.
          return _result
        } finally {
          // The cursor is closed and the query released on every path out of call.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns every segment whose state equals the given string exactly, including case. There is no
   * ORDER BY, so the row order is whatever SQLite returns, and callers that need an order must
   * sort the list themselves.
   */
  public override suspend fun byState(state: String): List<AudioSegmentEntity> {
    val _sql: String = "SELECT * FROM audio_segment WHERE state = ?"
    // The query has one argument slot, filled with the state before execution.
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, state)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<AudioSegmentEntity>> {
      public override fun call(): List<AudioSegmentEntity> {
        // Runs without a transaction and can be cancelled through the signal created above.
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          // Columns are found by name, so the order of columns in SELECT * does not matter to the
          // mapping.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfRecordingSessionId: Int = getColumnIndexOrThrow(_cursor, "recordingSessionId")
          val _cursorIndexOfSegmentIndex: Int = getColumnIndexOrThrow(_cursor, "segmentIndex")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfRelativePath: Int = getColumnIndexOrThrow(_cursor, "relativePath")
          val _cursorIndexOfTemporaryPath: Int = getColumnIndexOrThrow(_cursor, "temporaryPath")
          val _cursorIndexOfCodec: Int = getColumnIndexOrThrow(_cursor, "codec")
          val _cursorIndexOfSampleRateHz: Int = getColumnIndexOrThrow(_cursor, "sampleRateHz")
          val _cursorIndexOfChannelCount: Int = getColumnIndexOrThrow(_cursor, "channelCount")
          val _cursorIndexOfBitDepth: Int = getColumnIndexOrThrow(_cursor, "bitDepth")
          val _cursorIndexOfBitrateBps: Int = getColumnIndexOrThrow(_cursor, "bitrateBps")
          val _cursorIndexOfStartedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "startedAtUtcMs")
          val _cursorIndexOfEndedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "endedAtUtcMs")
          val _cursorIndexOfStartedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "startedElapsedNs")
          val _cursorIndexOfEndedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "endedElapsedNs")
          val _cursorIndexOfFirstFrameIndex: Int = getColumnIndexOrThrow(_cursor, "firstFrameIndex")
          val _cursorIndexOfLastFrameIndex: Int = getColumnIndexOrThrow(_cursor, "lastFrameIndex")
          val _cursorIndexOfOverlapFramesBefore: Int = getColumnIndexOrThrow(_cursor, "overlapFramesBefore")
          val _cursorIndexOfDurationMs: Int = getColumnIndexOrThrow(_cursor, "durationMs")
          val _cursorIndexOfSizeBytes: Int = getColumnIndexOrThrow(_cursor, "sizeBytes")
          val _cursorIndexOfSha256: Int = getColumnIndexOrThrow(_cursor, "sha256")
          val _cursorIndexOfRecoveryNote: Int = getColumnIndexOrThrow(_cursor, "recoveryNote")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "createdAtUtcMs")
          val _cursorIndexOfFinalizedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "finalizedAtUtcMs")
          // An unmatched state gives a zero-sized list.
          val _result: MutableList<AudioSegmentEntity> = ArrayList<AudioSegmentEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: AudioSegmentEntity
            val _tmpId: String
            // Required fields are read directly. Optional ones go through the isNull checks below.
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpRecordingSessionId: String
            _tmpRecordingSessionId = _cursor.getString(_cursorIndexOfRecordingSessionId)
            val _tmpSegmentIndex: Int
            _tmpSegmentIndex = _cursor.getInt(_cursorIndexOfSegmentIndex)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpRelativePath: String
            _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath)
            // A null temporary path in the result reflects a NULL stored by an insert or update
            // whose entity held null.
            val _tmpTemporaryPath: String?
            if (_cursor.isNull(_cursorIndexOfTemporaryPath)) {
              _tmpTemporaryPath = null
            } else {
              _tmpTemporaryPath = _cursor.getString(_cursorIndexOfTemporaryPath)
            }
            val _tmpCodec: String
            _tmpCodec = _cursor.getString(_cursorIndexOfCodec)
            val _tmpSampleRateHz: Int
            _tmpSampleRateHz = _cursor.getInt(_cursorIndexOfSampleRateHz)
            val _tmpChannelCount: Int
            _tmpChannelCount = _cursor.getInt(_cursorIndexOfChannelCount)
            val _tmpBitDepth: Int?
            if (_cursor.isNull(_cursorIndexOfBitDepth)) {
              _tmpBitDepth = null
            } else {
              _tmpBitDepth = _cursor.getInt(_cursorIndexOfBitDepth)
            }
            val _tmpBitrateBps: Int?
            if (_cursor.isNull(_cursorIndexOfBitrateBps)) {
              _tmpBitrateBps = null
            } else {
              _tmpBitrateBps = _cursor.getInt(_cursorIndexOfBitrateBps)
            }
            val _tmpStartedAtUtcMs: Long
            _tmpStartedAtUtcMs = _cursor.getLong(_cursorIndexOfStartedAtUtcMs)
            val _tmpEndedAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfEndedAtUtcMs)) {
              _tmpEndedAtUtcMs = null
            } else {
              _tmpEndedAtUtcMs = _cursor.getLong(_cursorIndexOfEndedAtUtcMs)
            }
            val _tmpStartedElapsedNs: Long
            _tmpStartedElapsedNs = _cursor.getLong(_cursorIndexOfStartedElapsedNs)
            val _tmpEndedElapsedNs: Long?
            if (_cursor.isNull(_cursorIndexOfEndedElapsedNs)) {
              _tmpEndedElapsedNs = null
            } else {
              _tmpEndedElapsedNs = _cursor.getLong(_cursorIndexOfEndedElapsedNs)
            }
            val _tmpFirstFrameIndex: Long
            _tmpFirstFrameIndex = _cursor.getLong(_cursorIndexOfFirstFrameIndex)
            val _tmpLastFrameIndex: Long?
            if (_cursor.isNull(_cursorIndexOfLastFrameIndex)) {
              _tmpLastFrameIndex = null
            } else {
              _tmpLastFrameIndex = _cursor.getLong(_cursorIndexOfLastFrameIndex)
            }
            val _tmpOverlapFramesBefore: Int
            _tmpOverlapFramesBefore = _cursor.getInt(_cursorIndexOfOverlapFramesBefore)
            val _tmpDurationMs: Long?
            if (_cursor.isNull(_cursorIndexOfDurationMs)) {
              _tmpDurationMs = null
            } else {
              _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs)
            }
            val _tmpSizeBytes: Long?
            if (_cursor.isNull(_cursorIndexOfSizeBytes)) {
              _tmpSizeBytes = null
            } else {
              _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes)
            }
            val _tmpSha256: String?
            if (_cursor.isNull(_cursorIndexOfSha256)) {
              _tmpSha256 = null
            } else {
              _tmpSha256 = _cursor.getString(_cursorIndexOfSha256)
            }
            val _tmpRecoveryNote: String?
            if (_cursor.isNull(_cursorIndexOfRecoveryNote)) {
              _tmpRecoveryNote = null
            } else {
              _tmpRecoveryNote = _cursor.getString(_cursorIndexOfRecoveryNote)
            }
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            val _tmpFinalizedAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfFinalizedAtUtcMs)) {
              _tmpFinalizedAtUtcMs = null
            } else {
              _tmpFinalizedAtUtcMs = _cursor.getLong(_cursorIndexOfFinalizedAtUtcMs)
            }
            // Builds the entity from the 24 locals, in column order.
            _item = AudioSegmentEntity(_tmpId,_tmpRecordingSessionId,_tmpSegmentIndex,_tmpState,_tmpRelativePath,_tmpTemporaryPath,_tmpCodec,_tmpSampleRateHz,_tmpChannelCount,_tmpBitDepth,_tmpBitrateBps,_tmpStartedAtUtcMs,_tmpEndedAtUtcMs,_tmpStartedElapsedNs,_tmpEndedElapsedNs,_tmpFirstFrameIndex,_tmpLastFrameIndex,_tmpOverlapFramesBefore,_tmpDurationMs,_tmpSizeBytes,_tmpSha256,_tmpRecoveryNote,_tmpCreatedAtUtcMs,_tmpFinalizedAtUtcMs)
            _result.add(_item)
          }
          // Returns the matches, or an empty list when none matched.
          return _result
        } finally {
          // The cursor and query are released even if a row fails to map.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Lists the relativePath of every row. Rows with a NULL path are filtered out, and there is no
   * DISTINCT, so two rows sharing a path produce the path twice.
   */
  public override suspend fun allRelativePaths(): List<String> {
    val _sql: String = "SELECT relativePath FROM audio_segment WHERE relativePath IS NOT NULL"
    // No arguments are bound, because the filter is fixed in the SQL.
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<String>> {
      public override fun call(): List<String> {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          // The list is sized to the number of non-null paths found.
          val _result: MutableList<String> = ArrayList<String>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: String
            // Only one column is selected, so index 0 is always relativePath and no name lookup is
            // needed.
            _item = _cursor.getString(0)
            _result.add(_item)
          }
          // Returns the paths in no fixed order, since the query has no ORDER BY.
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Finds at most one segment stored under the given path, or null when none matches. If several
   * rows share the path, LIMIT 1 without an ORDER BY does not fix which one is returned.
   */
  public override suspend fun byRelativePath(path: String): AudioSegmentEntity? {
    val _sql: String = "SELECT * FROM audio_segment WHERE relativePath = ? LIMIT 1"
    // One argument slot holds the path, which is compared for exact equality.
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, path)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<AudioSegmentEntity?> {
      public override fun call(): AudioSegmentEntity? {
        // The cursor holds zero rows or one row because of the LIMIT 1.
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          // The column lookups match those of the list readers, even though at most one row is
          // mapped.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfRecordingSessionId: Int = getColumnIndexOrThrow(_cursor, "recordingSessionId")
          val _cursorIndexOfSegmentIndex: Int = getColumnIndexOrThrow(_cursor, "segmentIndex")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfRelativePath: Int = getColumnIndexOrThrow(_cursor, "relativePath")
          val _cursorIndexOfTemporaryPath: Int = getColumnIndexOrThrow(_cursor, "temporaryPath")
          val _cursorIndexOfCodec: Int = getColumnIndexOrThrow(_cursor, "codec")
          val _cursorIndexOfSampleRateHz: Int = getColumnIndexOrThrow(_cursor, "sampleRateHz")
          val _cursorIndexOfChannelCount: Int = getColumnIndexOrThrow(_cursor, "channelCount")
          val _cursorIndexOfBitDepth: Int = getColumnIndexOrThrow(_cursor, "bitDepth")
          val _cursorIndexOfBitrateBps: Int = getColumnIndexOrThrow(_cursor, "bitrateBps")
          val _cursorIndexOfStartedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "startedAtUtcMs")
          val _cursorIndexOfEndedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "endedAtUtcMs")
          val _cursorIndexOfStartedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "startedElapsedNs")
          val _cursorIndexOfEndedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "endedElapsedNs")
          val _cursorIndexOfFirstFrameIndex: Int = getColumnIndexOrThrow(_cursor, "firstFrameIndex")
          val _cursorIndexOfLastFrameIndex: Int = getColumnIndexOrThrow(_cursor, "lastFrameIndex")
          val _cursorIndexOfOverlapFramesBefore: Int = getColumnIndexOrThrow(_cursor, "overlapFramesBefore")
          val _cursorIndexOfDurationMs: Int = getColumnIndexOrThrow(_cursor, "durationMs")
          val _cursorIndexOfSizeBytes: Int = getColumnIndexOrThrow(_cursor, "sizeBytes")
          val _cursorIndexOfSha256: Int = getColumnIndexOrThrow(_cursor, "sha256")
          val _cursorIndexOfRecoveryNote: Int = getColumnIndexOrThrow(_cursor, "recoveryNote")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "createdAtUtcMs")
          val _cursorIndexOfFinalizedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "finalizedAtUtcMs")
          // Stays unassigned until one of the two branches below fills it.
          val _result: AudioSegmentEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: String
            // A required column holding NULL fails here, as in the other readers.
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpRecordingSessionId: String
            _tmpRecordingSessionId = _cursor.getString(_cursorIndexOfRecordingSessionId)
            val _tmpSegmentIndex: Int
            _tmpSegmentIndex = _cursor.getInt(_cursorIndexOfSegmentIndex)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpRelativePath: String
            _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath)
            // Optional columns of the single row are mapped with the same isNull checks.
            val _tmpTemporaryPath: String?
            if (_cursor.isNull(_cursorIndexOfTemporaryPath)) {
              _tmpTemporaryPath = null
            } else {
              _tmpTemporaryPath = _cursor.getString(_cursorIndexOfTemporaryPath)
            }
            val _tmpCodec: String
            _tmpCodec = _cursor.getString(_cursorIndexOfCodec)
            val _tmpSampleRateHz: Int
            _tmpSampleRateHz = _cursor.getInt(_cursorIndexOfSampleRateHz)
            val _tmpChannelCount: Int
            _tmpChannelCount = _cursor.getInt(_cursorIndexOfChannelCount)
            val _tmpBitDepth: Int?
            if (_cursor.isNull(_cursorIndexOfBitDepth)) {
              _tmpBitDepth = null
            } else {
              _tmpBitDepth = _cursor.getInt(_cursorIndexOfBitDepth)
            }
            val _tmpBitrateBps: Int?
            if (_cursor.isNull(_cursorIndexOfBitrateBps)) {
              _tmpBitrateBps = null
            } else {
              _tmpBitrateBps = _cursor.getInt(_cursorIndexOfBitrateBps)
            }
            val _tmpStartedAtUtcMs: Long
            _tmpStartedAtUtcMs = _cursor.getLong(_cursorIndexOfStartedAtUtcMs)
            val _tmpEndedAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfEndedAtUtcMs)) {
              _tmpEndedAtUtcMs = null
            } else {
              _tmpEndedAtUtcMs = _cursor.getLong(_cursorIndexOfEndedAtUtcMs)
            }
            val _tmpStartedElapsedNs: Long
            _tmpStartedElapsedNs = _cursor.getLong(_cursorIndexOfStartedElapsedNs)
            val _tmpEndedElapsedNs: Long?
            if (_cursor.isNull(_cursorIndexOfEndedElapsedNs)) {
              _tmpEndedElapsedNs = null
            } else {
              _tmpEndedElapsedNs = _cursor.getLong(_cursorIndexOfEndedElapsedNs)
            }
            val _tmpFirstFrameIndex: Long
            _tmpFirstFrameIndex = _cursor.getLong(_cursorIndexOfFirstFrameIndex)
            val _tmpLastFrameIndex: Long?
            if (_cursor.isNull(_cursorIndexOfLastFrameIndex)) {
              _tmpLastFrameIndex = null
            } else {
              _tmpLastFrameIndex = _cursor.getLong(_cursorIndexOfLastFrameIndex)
            }
            val _tmpOverlapFramesBefore: Int
            _tmpOverlapFramesBefore = _cursor.getInt(_cursorIndexOfOverlapFramesBefore)
            val _tmpDurationMs: Long?
            if (_cursor.isNull(_cursorIndexOfDurationMs)) {
              _tmpDurationMs = null
            } else {
              _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs)
            }
            val _tmpSizeBytes: Long?
            if (_cursor.isNull(_cursorIndexOfSizeBytes)) {
              _tmpSizeBytes = null
            } else {
              _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes)
            }
            val _tmpSha256: String?
            if (_cursor.isNull(_cursorIndexOfSha256)) {
              _tmpSha256 = null
            } else {
              _tmpSha256 = _cursor.getString(_cursorIndexOfSha256)
            }
            val _tmpRecoveryNote: String?
            if (_cursor.isNull(_cursorIndexOfRecoveryNote)) {
              _tmpRecoveryNote = null
            } else {
              _tmpRecoveryNote = _cursor.getString(_cursorIndexOfRecoveryNote)
            }
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            val _tmpFinalizedAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfFinalizedAtUtcMs)) {
              _tmpFinalizedAtUtcMs = null
            } else {
              _tmpFinalizedAtUtcMs = _cursor.getLong(_cursorIndexOfFinalizedAtUtcMs)
            }
            // Builds the entity with the same positional argument order as the list readers.
            _result = AudioSegmentEntity(_tmpId,_tmpRecordingSessionId,_tmpSegmentIndex,_tmpState,_tmpRelativePath,_tmpTemporaryPath,_tmpCodec,_tmpSampleRateHz,_tmpChannelCount,_tmpBitDepth,_tmpBitrateBps,_tmpStartedAtUtcMs,_tmpEndedAtUtcMs,_tmpStartedElapsedNs,_tmpEndedElapsedNs,_tmpFirstFrameIndex,_tmpLastFrameIndex,_tmpOverlapFramesBefore,_tmpDurationMs,_tmpSizeBytes,_tmpSha256,_tmpRecoveryNote,_tmpCreatedAtUtcMs,_tmpFinalizedAtUtcMs)
          } else {
            // No row matched the path, so the caller receives null.
            _result = null
          }
          return _result
        } finally {
          // The cursor is closed and the query released on both the found and the not-found paths.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * The mapping code reads only String, Int and Long values and uses no type converter. Consistent
   * with that, the list of required converter classes below is empty.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
