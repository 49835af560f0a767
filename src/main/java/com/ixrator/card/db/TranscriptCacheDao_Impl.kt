/*
 * Stores and reads one cache record per session in the transcript_cache table through Room. upsert
 * writes a whole TranscriptCacheEntity, delete removes rows by sessionId, get loads one row, and
 * all and allOnce read every row with the latest sessionStartedAtUtcMs first. Writes run inside an
 * explicit transaction that commits only when the statement succeeds. Reads look up cursor columns
 * by name and turn SQL NULL into Kotlin null for nullable fields. all returns a Flow that runs the
 * query again whenever the table changes, while allOnce and get run their query once per call and
 * then release it.
 */
package com.ixrator.card.db

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.Callable

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class TranscriptCacheDao_Impl(
  __db: RoomDatabase,
) : TranscriptCacheDao {
  /**
   * The database that every statement and query runs against; it is assigned once in init from the
   * constructor argument.
   */
  private val __db: RoomDatabase

  /**
   * Builds and caches the INSERT OR REPLACE statement and copies an entity's fields into its
   * twelve placeholders by position.
   */
  private val __insertionAdapterOfTranscriptCacheEntity: EntityInsertionAdapter<TranscriptCacheEntity>

  /**
   * One compiled DELETE statement that is reused across calls; each use must be paired as acquire
   * then release.
   */
  private val __preparedStmtOfDelete: SharedSQLiteStatement

  /**
   * All three vals must be assigned here before any DAO method runs, and both helpers are given
   * the same __db so their statements compile against this database.
   */
  init {
    this.__db = __db
    this.__insertionAdapterOfTranscriptCacheEntity = object :
        EntityInsertionAdapter<TranscriptCacheEntity>(__db) {
      // OR REPLACE means that a row conflicting on a primary or unique key is removed before the
      // new row is inserted, so upsert overwrites the row instead of failing; the order of the
      // twelve columns must match bind indices 1 to 12.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `transcript_cache` (`sessionId`,`rawTranscriptId`,`versionNo`,`modelName`,`pipelineVersion`,`language`,`transcriptState`,`transcriptVersionNo`,`failedTaskId`,`sessionStartedAtUtcMs`,`sentenceCount`,`fetchedAtUtcMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind indices are one-based, and each nullable field is checked first so that a null value
      // becomes bindNull, because bindString and bindLong take a non-null value.
      protected override fun bind(statement: SupportSQLiteStatement, entity: TranscriptCacheEntity) {
        // sessionId is non-null in the entity, so it is bound with no null check.
        statement.bindString(1, entity.sessionId)
        if (entity.rawTranscriptId == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, entity.rawTranscriptId)
        }
        if (entity.versionNo == null) {
          statement.bindNull(3)
        } else {
          // An Int is widened to Long because integer binding takes a Long; for example, versionNo
          // 3 binds as 3L.
          statement.bindLong(3, entity.versionNo.toLong())
        }
        if (entity.modelName == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, entity.modelName)
        }
        if (entity.pipelineVersion == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, entity.pipelineVersion)
        }
        if (entity.language == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, entity.language)
        }
        // transcriptState is non-null and is stored as text, unchanged.
        statement.bindString(7, entity.transcriptState)
        if (entity.transcriptVersionNo == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, entity.transcriptVersionNo.toLong())
        }
        if (entity.failedTaskId == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, entity.failedTaskId)
        }
        // The two timestamp fields are already Long and are bound directly, and sentenceCount is
        // widened from Int.
        statement.bindLong(10, entity.sessionStartedAtUtcMs)
        statement.bindLong(11, entity.sentenceCount.toLong())
        statement.bindLong(12, entity.fetchedAtUtcMs)
      }
    }
    // Has a single placeholder, which delete fills with the sessionId before each run.
    this.__preparedStmtOfDelete = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String = "DELETE FROM transcript_cache WHERE sessionId = ?"
    }
  }

  /**
   * Passing true runs the callable as a transactional write; if insert throws,
   * setTransactionSuccessful is skipped and endTransaction rolls back, so a half-written row is
   * never committed.
   */
  public override suspend fun upsert(cache: TranscriptCacheEntity): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfTranscriptCacheEntity.insert(cache)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun delete(sessionId: String): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // acquire hands out the shared statement for this call, and release in the outer finally
      // returns it whether the delete succeeds or throws.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDelete.acquire()
      // There is one placeholder, so the only argument goes at index 1.
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, sessionId)
      // The transaction is opened inside this try so that the statement is still released if
      // beginTransaction itself throws.
      try {
        __db.beginTransaction()
        try {
          // The returned count of affected rows is ignored, so deleting a sessionId that is not
          // stored changes 0 rows and is not treated as an error.
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDelete.release(_stmt)
      }
    }
  })

  /**
   * The Flow watches the transcript_cache table, so a write to that table, such as an upsert or
   * delete, makes the callable run again and emit a fresh list.
   */
  public override fun all(): Flow<List<TranscriptCacheEntity>> {
    val _sql: String = "SELECT * FROM transcript_cache ORDER BY sessionStartedAtUtcMs DESC"
    // The query has no placeholders, so the argument count is 0.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("transcript_cache"), object : Callable<List<TranscriptCacheEntity>> {
      public override fun call(): List<TranscriptCacheEntity> {
        // No cancellation signal is passed here, so a read that has started runs to completion
        // even if the collector stops.
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Columns are found by name once per run, so the column order of SELECT * does not
          // matter; a missing column throws instead of reading the wrong data.
          val _cursorIndexOfSessionId: Int = getColumnIndexOrThrow(_cursor, "sessionId")
          val _cursorIndexOfRawTranscriptId: Int = getColumnIndexOrThrow(_cursor, "rawTranscriptId")
          val _cursorIndexOfVersionNo: Int = getColumnIndexOrThrow(_cursor, "versionNo")
          val _cursorIndexOfModelName: Int = getColumnIndexOrThrow(_cursor, "modelName")
          val _cursorIndexOfPipelineVersion: Int = getColumnIndexOrThrow(_cursor, "pipelineVersion")
          val _cursorIndexOfLanguage: Int = getColumnIndexOrThrow(_cursor, "language")
          val _cursorIndexOfTranscriptState: Int = getColumnIndexOrThrow(_cursor, "transcriptState")
          val _cursorIndexOfTranscriptVersionNo: Int = getColumnIndexOrThrow(_cursor, "transcriptVersionNo")
          val _cursorIndexOfFailedTaskId: Int = getColumnIndexOrThrow(_cursor, "failedTaskId")
          val _cursorIndexOfSessionStartedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "sessionStartedAtUtcMs")
          val _cursorIndexOfSentenceCount: Int = getColumnIndexOrThrow(_cursor, "sentenceCount")
          val _cursorIndexOfFetchedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "fetchedAtUtcMs")
          // The list is sized from the row count; an empty table gives an empty list, never null.
          val _result: MutableList<TranscriptCacheEntity> = ArrayList<TranscriptCacheEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: TranscriptCacheEntity
            val _tmpSessionId: String
            // The non-null columns are read with no isNull check, which matches the entity's
            // non-null fields.
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId)
            val _tmpRawTranscriptId: String?
            if (_cursor.isNull(_cursorIndexOfRawTranscriptId)) {
              _tmpRawTranscriptId = null
            } else {
              _tmpRawTranscriptId = _cursor.getString(_cursorIndexOfRawTranscriptId)
            }
            // isNull is checked before getInt because getInt on a NULL column does not give null,
            // so a stored NULL would otherwise come back as a number.
            val _tmpVersionNo: Int?
            if (_cursor.isNull(_cursorIndexOfVersionNo)) {
              _tmpVersionNo = null
            } else {
              _tmpVersionNo = _cursor.getInt(_cursorIndexOfVersionNo)
            }
            val _tmpModelName: String?
            if (_cursor.isNull(_cursorIndexOfModelName)) {
              _tmpModelName = null
            } else {
              _tmpModelName = _cursor.getString(_cursorIndexOfModelName)
            }
            val _tmpPipelineVersion: String?
            if (_cursor.isNull(_cursorIndexOfPipelineVersion)) {
              _tmpPipelineVersion = null
            } else {
              _tmpPipelineVersion = _cursor.getString(_cursorIndexOfPipelineVersion)
            }
            val _tmpLanguage: String?
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage)
            }
            val _tmpTranscriptState: String
            _tmpTranscriptState = _cursor.getString(_cursorIndexOfTranscriptState)
            val _tmpTranscriptVersionNo: Int?
            if (_cursor.isNull(_cursorIndexOfTranscriptVersionNo)) {
              _tmpTranscriptVersionNo = null
            } else {
              _tmpTranscriptVersionNo = _cursor.getInt(_cursorIndexOfTranscriptVersionNo)
            }
            val _tmpFailedTaskId: String?
            if (_cursor.isNull(_cursorIndexOfFailedTaskId)) {
              _tmpFailedTaskId = null
            } else {
              _tmpFailedTaskId = _cursor.getString(_cursorIndexOfFailedTaskId)
            }
            val _tmpSessionStartedAtUtcMs: Long
            _tmpSessionStartedAtUtcMs = _cursor.getLong(_cursorIndexOfSessionStartedAtUtcMs)
            val _tmpSentenceCount: Int
            _tmpSentenceCount = _cursor.getInt(_cursorIndexOfSentenceCount)
            val _tmpFetchedAtUtcMs: Long
            _tmpFetchedAtUtcMs = _cursor.getLong(_cursorIndexOfFetchedAtUtcMs)
            // The constructor arguments are positional, so their order must stay the same as the
            // entity's parameter order.
            _item = TranscriptCacheEntity(_tmpSessionId,_tmpRawTranscriptId,_tmpVersionNo,_tmpModelName,_tmpPipelineVersion,_tmpLanguage,_tmpTranscriptState,_tmpTranscriptVersionNo,_tmpFailedTaskId,_tmpSessionStartedAtUtcMs,_tmpSentenceCount,_tmpFetchedAtUtcMs)
            _result.add(_item)
          }
          return _result
        } finally {
          // Only the cursor is closed after each run, because the Flow can run the callable many
          // times with the same statement.
          _cursor.close()
        }
      }

      // The statement is released only when this callable is garbage collected, since the Flow has
      // no single final run after which release would be correct.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Runs the same query as all, but once, and returns a snapshot list instead of a stream.
   */
  public override suspend fun allOnce(): List<TranscriptCacheEntity> {
    val _sql: String = "SELECT * FROM transcript_cache ORDER BY sessionStartedAtUtcMs DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // The same signal goes to both execute and query, so cancelling the calling coroutine can stop
    // the SQLite read while it is running.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<TranscriptCacheEntity>> {
      public override fun call(): List<TranscriptCacheEntity> {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          val _cursorIndexOfSessionId: Int = getColumnIndexOrThrow(_cursor, "sessionId")
          val _cursorIndexOfRawTranscriptId: Int = getColumnIndexOrThrow(_cursor, "rawTranscriptId")
          val _cursorIndexOfVersionNo: Int = getColumnIndexOrThrow(_cursor, "versionNo")
          val _cursorIndexOfModelName: Int = getColumnIndexOrThrow(_cursor, "modelName")
          val _cursorIndexOfPipelineVersion: Int = getColumnIndexOrThrow(_cursor, "pipelineVersion")
          val _cursorIndexOfLanguage: Int = getColumnIndexOrThrow(_cursor, "language")
          val _cursorIndexOfTranscriptState: Int = getColumnIndexOrThrow(_cursor, "transcriptState")
          val _cursorIndexOfTranscriptVersionNo: Int = getColumnIndexOrThrow(_cursor, "transcriptVersionNo")
          val _cursorIndexOfFailedTaskId: Int = getColumnIndexOrThrow(_cursor, "failedTaskId")
          val _cursorIndexOfSessionStartedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "sessionStartedAtUtcMs")
          val _cursorIndexOfSentenceCount: Int = getColumnIndexOrThrow(_cursor, "sentenceCount")
          val _cursorIndexOfFetchedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "fetchedAtUtcMs")
          val _result: MutableList<TranscriptCacheEntity> = ArrayList<TranscriptCacheEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: TranscriptCacheEntity
            val _tmpSessionId: String
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId)
            val _tmpRawTranscriptId: String?
            if (_cursor.isNull(_cursorIndexOfRawTranscriptId)) {
              _tmpRawTranscriptId = null
            } else {
              _tmpRawTranscriptId = _cursor.getString(_cursorIndexOfRawTranscriptId)
            }
            val _tmpVersionNo: Int?
            if (_cursor.isNull(_cursorIndexOfVersionNo)) {
              _tmpVersionNo = null
            } else {
              _tmpVersionNo = _cursor.getInt(_cursorIndexOfVersionNo)
            }
            val _tmpModelName: String?
            if (_cursor.isNull(_cursorIndexOfModelName)) {
              _tmpModelName = null
            } else {
              _tmpModelName = _cursor.getString(_cursorIndexOfModelName)
            }
            val _tmpPipelineVersion: String?
            if (_cursor.isNull(_cursorIndexOfPipelineVersion)) {
              _tmpPipelineVersion = null
            } else {
              _tmpPipelineVersion = _cursor.getString(_cursorIndexOfPipelineVersion)
            }
            val _tmpLanguage: String?
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage)
            }
            val _tmpTranscriptState: String
            _tmpTranscriptState = _cursor.getString(_cursorIndexOfTranscriptState)
            val _tmpTranscriptVersionNo: Int?
            if (_cursor.isNull(_cursorIndexOfTranscriptVersionNo)) {
              _tmpTranscriptVersionNo = null
            } else {
              _tmpTranscriptVersionNo = _cursor.getInt(_cursorIndexOfTranscriptVersionNo)
            }
            val _tmpFailedTaskId: String?
            if (_cursor.isNull(_cursorIndexOfFailedTaskId)) {
              _tmpFailedTaskId = null
            } else {
              _tmpFailedTaskId = _cursor.getString(_cursorIndexOfFailedTaskId)
            }
            val _tmpSessionStartedAtUtcMs: Long
            _tmpSessionStartedAtUtcMs = _cursor.getLong(_cursorIndexOfSessionStartedAtUtcMs)
            val _tmpSentenceCount: Int
            _tmpSentenceCount = _cursor.getInt(_cursorIndexOfSentenceCount)
            val _tmpFetchedAtUtcMs: Long
            _tmpFetchedAtUtcMs = _cursor.getLong(_cursorIndexOfFetchedAtUtcMs)
            _item = TranscriptCacheEntity(_tmpSessionId,_tmpRawTranscriptId,_tmpVersionNo,_tmpModelName,_tmpPipelineVersion,_tmpLanguage,_tmpTranscriptState,_tmpTranscriptVersionNo,_tmpFailedTaskId,_tmpSessionStartedAtUtcMs,_tmpSentenceCount,_tmpFetchedAtUtcMs)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          // The statement is released here because this callable runs exactly once.
          _statement.release()
        }
      }
    })
  }

  /**
   * LIMIT 1 stops the read after the first match; when no row has this sessionId, the method
   * returns null.
   */
  public override suspend fun get(sessionId: String): TranscriptCacheEntity? {
    val _sql: String = "SELECT * FROM transcript_cache WHERE sessionId = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    // The sessionId is bound before execute, because the callable may run on another thread and
    // only reads the statement that is already bound.
    _statement.bindString(_argIndex, sessionId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<TranscriptCacheEntity?> {
      public override fun call(): TranscriptCacheEntity? {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          val _cursorIndexOfSessionId: Int = getColumnIndexOrThrow(_cursor, "sessionId")
          val _cursorIndexOfRawTranscriptId: Int = getColumnIndexOrThrow(_cursor, "rawTranscriptId")
          val _cursorIndexOfVersionNo: Int = getColumnIndexOrThrow(_cursor, "versionNo")
          val _cursorIndexOfModelName: Int = getColumnIndexOrThrow(_cursor, "modelName")
          val _cursorIndexOfPipelineVersion: Int = getColumnIndexOrThrow(_cursor, "pipelineVersion")
          val _cursorIndexOfLanguage: Int = getColumnIndexOrThrow(_cursor, "language")
          val _cursorIndexOfTranscriptState: Int = getColumnIndexOrThrow(_cursor, "transcriptState")
          val _cursorIndexOfTranscriptVersionNo: Int = getColumnIndexOrThrow(_cursor, "transcriptVersionNo")
          val _cursorIndexOfFailedTaskId: Int = getColumnIndexOrThrow(_cursor, "failedTaskId")
          val _cursorIndexOfSessionStartedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "sessionStartedAtUtcMs")
          val _cursorIndexOfSentenceCount: Int = getColumnIndexOrThrow(_cursor, "sentenceCount")
          val _cursorIndexOfFetchedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "fetchedAtUtcMs")
          val _result: TranscriptCacheEntity?
          if (_cursor.moveToFirst()) {
            val _tmpSessionId: String
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId)
            val _tmpRawTranscriptId: String?
            if (_cursor.isNull(_cursorIndexOfRawTranscriptId)) {
              _tmpRawTranscriptId = null
            } else {
              _tmpRawTranscriptId = _cursor.getString(_cursorIndexOfRawTranscriptId)
            }
            val _tmpVersionNo: Int?
            if (_cursor.isNull(_cursorIndexOfVersionNo)) {
              _tmpVersionNo = null
            } else {
              _tmpVersionNo = _cursor.getInt(_cursorIndexOfVersionNo)
            }
            val _tmpModelName: String?
            if (_cursor.isNull(_cursorIndexOfModelName)) {
              _tmpModelName = null
            } else {
              _tmpModelName = _cursor.getString(_cursorIndexOfModelName)
            }
            val _tmpPipelineVersion: String?
            if (_cursor.isNull(_cursorIndexOfPipelineVersion)) {
              _tmpPipelineVersion = null
            } else {
              _tmpPipelineVersion = _cursor.getString(_cursorIndexOfPipelineVersion)
            }
            val _tmpLanguage: String?
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage)
            }
            val _tmpTranscriptState: String
            _tmpTranscriptState = _cursor.getString(_cursorIndexOfTranscriptState)
            val _tmpTranscriptVersionNo: Int?
            if (_cursor.isNull(_cursorIndexOfTranscriptVersionNo)) {
              _tmpTranscriptVersionNo = null
            } else {
              _tmpTranscriptVersionNo = _cursor.getInt(_cursorIndexOfTranscriptVersionNo)
            }
            val _tmpFailedTaskId: String?
            if (_cursor.isNull(_cursorIndexOfFailedTaskId)) {
              _tmpFailedTaskId = null
            } else {
              _tmpFailedTaskId = _cursor.getString(_cursorIndexOfFailedTaskId)
            }
            val _tmpSessionStartedAtUtcMs: Long
            _tmpSessionStartedAtUtcMs = _cursor.getLong(_cursorIndexOfSessionStartedAtUtcMs)
            val _tmpSentenceCount: Int
            _tmpSentenceCount = _cursor.getInt(_cursorIndexOfSentenceCount)
            val _tmpFetchedAtUtcMs: Long
            _tmpFetchedAtUtcMs = _cursor.getLong(_cursorIndexOfFetchedAtUtcMs)
            // The columns are mapped the same way as in all and allOnce, so a change to a column
            // must be made in all three readers.
            _result = TranscriptCacheEntity(_tmpSessionId,_tmpRawTranscriptId,_tmpVersionNo,_tmpModelName,_tmpPipelineVersion,_tmpLanguage,_tmpTranscriptState,_tmpTranscriptVersionNo,_tmpFailedTaskId,_tmpSessionStartedAtUtcMs,_tmpSentenceCount,_tmpFetchedAtUtcMs)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Reports that this DAO needs no type converter classes, because every column maps directly to
   * String, Int or Long.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
