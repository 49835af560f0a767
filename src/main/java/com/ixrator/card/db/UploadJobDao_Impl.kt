/*
 * Stores and reads upload job records in the upload_job table through a RoomDatabase, and joins
 * them with audio_segment and recording_session to build the fuller UploadJobRow. Each write binds
 * its arguments onto an insertion adapter or reusable statement built once in init, runs it
 * between beginTransaction and endTransaction inside CoroutinesRoom.execute, and releases the
 * statement in a finally block. Each read acquires a RoomSQLiteQuery, binds its arguments on the
 * calling side, and runs it through CoroutinesRoom.execute with a cancellation signal. It then
 * maps cursor rows to objects and closes the cursor and releases the query in finally. Jobs move
 * between state strings such as READY, UPLOADING, RETRY_WAIT and FAILED_MANUAL_ACTION, which the
 * writes set and the reads filter by.
 */
package com.ixrator.card.db

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.appendPlaceholders
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.newStringBuilder
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable

/**
 * Takes the RoomDatabase that every statement, query and transaction in this class runs against;
 * the constructor parameter shadows the field of the same name until init copies it across.
 */
public class UploadJobDao_Impl(
  __db: RoomDatabase,
) : UploadJobDao {
  /**
   * The single database handle, used both to build the shared statements and to open and close the
   * transactions around each write.
   */
  private val __db: RoomDatabase

  /**
   * Compiled insert used only by upsert; it binds all fourteen columns of an UploadJobEntity in
   * the order the INSERT column list names them.
   */
  private val __insertionAdapterOfUploadJobEntity: EntityInsertionAdapter<UploadJobEntity>

  /**
   * Reusable UPDATE for updateProgress, built once and handed out through acquire and release on
   * every call instead of being compiled per call.
   */
  private val __preparedStmtOfUpdateProgress: SharedSQLiteStatement

  /**
   * Reusable UPDATE for markVerified, following the same acquire and release pattern as the
   * progress statement.
   */
  private val __preparedStmtOfMarkVerified: SharedSQLiteStatement

  /**
   * Reusable UPDATE that resets a single job, by id, back to READY.
   */
  private val __preparedStmtOfResetForManualRetry: SharedSQLiteStatement

  /**
   * Reusable UPDATE that resets every job sitting in a failed or waiting state, with no id filter.
   */
  private val __preparedStmtOfResetAllFailedForRetry: SharedSQLiteStatement
  /**
   * Assigns the database first and then builds the adapter and the four statements, each bound to
   * the same database passed to the constructor.
   */
  init {
    this.__db = __db
    this.__insertionAdapterOfUploadJobEntity = object : EntityInsertionAdapter<UploadJobEntity>(__db) {
      // OR REPLACE means that when the new row clashes with an existing row on a unique key,
      // SQLite deletes the old row and inserts this one, so every column, createdAtUtcMs included,
      // takes the entity's values rather than keeping stored ones.
      public override fun createQuery(): String =
          "INSERT OR REPLACE INTO `upload_job` (`id`,`segmentId`,`state`,`serverUploadId`,`nextOffsetBytes`,`attemptCount`,`nextAttemptAtUtcMs`,`lastHttpStatus`,`lastErrorCode`,`lastErrorSafeMessage`,`serverSegmentId`,`serverVerifiedAtUtcMs`,`createdAtUtcMs`,`updatedAtUtcMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills placeholders 1 to 14 in the same order as the column list above; moving a column in
      // the SQL without moving its bind call here would write values into the wrong columns.
      public override fun bind(statement: SupportSQLiteStatement, entity: UploadJobEntity) {
        // id, segmentId and state are non-null in the entity, so they bind directly with no null
        // branch.
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.segmentId)
        statement.bindString(3, entity.state)
        // Each nullable field is copied to a local and then bound as NULL or as its value; for
        // example, a job with no serverUploadId yet binds NULL to placeholder 4, so the column
        // holds SQL NULL.
        val _tmpServerUploadId: String? = entity.serverUploadId
        if (_tmpServerUploadId == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, _tmpServerUploadId)
        }
        // nextOffsetBytes is a non-null Long and always binds a number, so a fresh job is written
        // with whatever starting offset the caller put in the entity.
        statement.bindLong(5, entity.nextOffsetBytes)
        // attemptCount is an Int widened to Long because the statement only offers a 64-bit
        // integer bind.
        statement.bindLong(6, entity.attemptCount.toLong())
        val _tmpNextAttemptAtUtcMs: Long? = entity.nextAttemptAtUtcMs
        if (_tmpNextAttemptAtUtcMs == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpNextAttemptAtUtcMs)
        }
        // lastHttpStatus is likewise widened from Int to Long when present, and bound as NULL when
        // the job has no recorded status.
        val _tmpLastHttpStatus: Int? = entity.lastHttpStatus
        if (_tmpLastHttpStatus == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpLastHttpStatus.toLong())
        }
        val _tmpLastErrorCode: String? = entity.lastErrorCode
        if (_tmpLastErrorCode == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpLastErrorCode)
        }
        val _tmpLastErrorSafeMessage: String? = entity.lastErrorSafeMessage
        if (_tmpLastErrorSafeMessage == null) {
          statement.bindNull(10)
        } else {
          statement.bindString(10, _tmpLastErrorSafeMessage)
        }
        val _tmpServerSegmentId: String? = entity.serverSegmentId
        if (_tmpServerSegmentId == null) {
          statement.bindNull(11)
        } else {
          statement.bindString(11, _tmpServerSegmentId)
        }
        // serverVerifiedAtUtcMs stays NULL until a job is verified; markVerified is the statement
        // that later sets it together with serverSegmentId.
        val _tmpServerVerifiedAtUtcMs: Long? = entity.serverVerifiedAtUtcMs
        if (_tmpServerVerifiedAtUtcMs == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpServerVerifiedAtUtcMs)
        }
        // Both timestamps are non-null Longs bound as given; the adapter itself never reads a
        // clock.
        statement.bindLong(13, entity.createdAtUtcMs)
        statement.bindLong(14, entity.updatedAtUtcMs)
      }
    }
    this.__preparedStmtOfUpdateProgress = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _stmt: String
        // Overwrites nine columns of one row chosen by id, so every nullable argument passed as
        // null clears that column; a caller that passes null for errorCode erases the previously
        // stored code rather than keeping it.
        _stmt = "UPDATE upload_job SET state = ?, lastHttpStatus = ?, lastErrorCode = ?, lastErrorSafeMessage = ?, nextAttemptAtUtcMs = ?, attemptCount = ?, serverUploadId = ?, nextOffsetBytes = ?, updatedAtUtcMs = ? WHERE id = ?"
        return _stmt
      }
    }
    this.__preparedStmtOfMarkVerified = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _stmt: String
        // Sets state, the server ids, the verified time and the HTTP status from arguments, while
        // lastErrorCode and lastErrorSafeMessage are written as literal NULL, so verifying a job
        // always wipes its error fields.
        _stmt = "UPDATE upload_job SET state = ?, serverSegmentId = ?, serverVerifiedAtUtcMs = ?, lastHttpStatus = ?, lastErrorCode = NULL, lastErrorSafeMessage = NULL, updatedAtUtcMs = ? WHERE id = ?"
        return _stmt
      }
    }
    this.__preparedStmtOfResetForManualRetry = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _stmt: String
        // Puts one job back in READY and clears its schedule and error fields, but leaves
        // attemptCount, nextOffsetBytes, serverUploadId and the server verification columns
        // exactly as they were.
        _stmt = "UPDATE upload_job SET state = 'READY', nextAttemptAtUtcMs = NULL, lastHttpStatus = NULL, lastErrorCode = NULL, lastErrorSafeMessage = NULL, updatedAtUtcMs = ? WHERE id = ?"
        return _stmt
      }
    }
    this.__preparedStmtOfResetAllFailedForRetry = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _stmt: String
        // Same reset as the single-job version, but applied to every row whose state is RETRY_WAIT
        // or FAILED_MANUAL_ACTION; all matched rows receive the same updatedAtUtcMs, and rows in
        // other states are untouched.
        _stmt = "UPDATE upload_job SET state = 'READY', nextAttemptAtUtcMs = NULL, lastHttpStatus = NULL, lastErrorCode = NULL, lastErrorSafeMessage = NULL, updatedAtUtcMs = ? WHERE state IN ('RETRY_WAIT','FAILED_MANUAL_ACTION')"
        return _stmt
      }
    }
  }

  /**
   * Inserts or replaces one job; the true flag runs the callable as a Room transaction on its own
   * dispatcher, and the explicit transaction below wraps the single insert.
   */
  public override suspend fun upsert(job: UploadJobEntity): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        // If insert throws, setTransactionSuccessful is skipped, so endTransaction rolls back and
        // the exception reaches the caller.
        __insertionAdapterOfUploadJobEntity.insert(job)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Writes the outcome of an upload step for one job; the ten arguments map to the ten
   * placeholders of the progress statement, with id bound last for the WHERE clause.
   */
  public override suspend fun updateProgress(
    id: String,
    state: String,
    httpStatus: Int?,
    errorCode: String?,
    errorMessage: String?,
    nextAttemptAt: Long?,
    attemptCount: Int,
    serverUploadId: String?,
    nextOffsetBytes: Long,
    updatedAt: Long,
  ): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // acquire hands out the shared compiled statement; the matching release in the outer finally
      // must run on every path or later callers cannot reuse it.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateProgress.acquire()
      // The placeholder index runs 1 to 10 in the same order as the SET list: state,
      // lastHttpStatus, lastErrorCode, lastErrorSafeMessage, nextAttemptAtUtcMs, attemptCount,
      // serverUploadId, nextOffsetBytes, updatedAtUtcMs, then id.
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, state)
      _argIndex = 2
      // A null httpStatus binds NULL to placeholder 2, clearing any status stored by an earlier
      // attempt.
      if (httpStatus == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, httpStatus.toLong())
      }
      _argIndex = 3
      if (errorCode == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, errorCode)
      }
      _argIndex = 4
      if (errorMessage == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, errorMessage)
      }
      _argIndex = 5
      // nextAttemptAt null stores NULL; retryable sorts by this column ascending, and SQLite
      // places NULLs first in ascending order.
      if (nextAttemptAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, nextAttemptAt)
      }
      _argIndex = 6
      // attemptCount is written as given and never incremented in SQL, so any counting happens in
      // the caller before this call.
      _stmt.bindLong(_argIndex, attemptCount.toLong())
      _argIndex = 7
      if (serverUploadId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, serverUploadId)
      }
      _argIndex = 8
      _stmt.bindLong(_argIndex, nextOffsetBytes)
      _argIndex = 9
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 10
      // id fills placeholder 10; when no row has that id the update changes nothing and, since its
      // row count is ignored, the call still returns normally.
      _stmt.bindString(_argIndex, id)
      // All binding is finished before the transaction opens; the outer try exists only so the
      // statement is released even if beginTransaction or the update throws.
      try {
        __db.beginTransaction()
        try {
          // The number of changed rows is discarded, so callers cannot learn from this method
          // whether the job existed.
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfUpdateProgress.release(_stmt)
      }
    }
  })

  /**
   * Records the server's verification of one job; state comes from the caller rather than a fixed
   * literal, and serverSegmentId, verifiedAt and httpStatus may each be null and then store NULL.
   */
  public override suspend fun markVerified(
    id: String,
    state: String,
    serverSegmentId: String?,
    verifiedAt: Long?,
    httpStatus: Int?,
    updatedAt: Long,
  ): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfMarkVerified.acquire()
      var _argIndex: Int = 1
      // Placeholders follow the SET order: 1 state, 2 serverSegmentId, 3 serverVerifiedAtUtcMs, 4
      // lastHttpStatus, 5 updatedAtUtcMs, and 6 id in the WHERE clause.
      _stmt.bindString(_argIndex, state)
      _argIndex = 2
      if (serverSegmentId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindString(_argIndex, serverSegmentId)
      }
      _argIndex = 3
      if (verifiedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, verifiedAt)
      }
      _argIndex = 4
      if (httpStatus == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, httpStatus.toLong())
      }
      _argIndex = 5
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 6
      // id at placeholder 6 selects the row; a wrong id leaves the table unchanged without an
      // error.
      _stmt.bindString(_argIndex, id)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfMarkVerified.release(_stmt)
      }
    }
  })

  /**
   * Resets one job by id for another attempt; only updatedAt and id are bound because every other
   * value in the statement is a literal.
   */
  public override suspend fun resetForManualRetry(id: String, updatedAt: Long): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfResetForManualRetry.acquire()
      var _argIndex: Int = 1
      // updatedAt fills placeholder 1 and id fills placeholder 2.
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 2
      _stmt.bindString(_argIndex, id)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfResetForManualRetry.release(_stmt)
      }
    }
  })

  /**
   * Resets every RETRY_WAIT and FAILED_MANUAL_ACTION job in one UPDATE inside one transaction, so
   * either all matching rows change or, on failure, none do.
   */
  public override suspend fun resetAllFailedForRetry(updatedAt: Long): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfResetAllFailedForRetry.acquire()
      var _argIndex: Int = 1
      // updatedAt is the only placeholder because the state filter is written into the SQL.
      _stmt.bindLong(_argIndex, updatedAt)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfResetAllFailedForRetry.release(_stmt)
      }
    }
  })

  /**
   * Looks up the job for a segment; with LIMIT 1 and no ORDER BY, if several jobs share a
   * segmentId the row returned is whichever SQLite yields first.
   */
  public override suspend fun bySegment(segmentId: String): UploadJobEntity? {
    val _sql: String = "SELECT * FROM upload_job WHERE segmentId = ? LIMIT 1"
    // Takes a pooled query object sized for one argument; the release in the finally block below
    // returns it to the pool.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, segmentId)
    // The signal lets cancelling the calling coroutine abort the running query; the flag false
    // means no transaction is opened for this read.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<UploadJobEntity?> {
      public override fun call(): UploadJobEntity? {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          // SELECT * leaves column positions up to the table definition, so each index is found by
          // name, and a column absent from the cursor throws instead of reading the wrong
          // position.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfSegmentId: Int = getColumnIndexOrThrow(_cursor, "segmentId")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfServerUploadId: Int = getColumnIndexOrThrow(_cursor,
              "serverUploadId")
          val _cursorIndexOfNextOffsetBytes: Int = getColumnIndexOrThrow(_cursor,
              "nextOffsetBytes")
          val _cursorIndexOfAttemptCount: Int = getColumnIndexOrThrow(_cursor,
              "attemptCount")
          val _cursorIndexOfNextAttemptAtUtcMs: Int = getColumnIndexOrThrow(_cursor,
              "nextAttemptAtUtcMs")
          val _cursorIndexOfLastHttpStatus: Int = getColumnIndexOrThrow(_cursor,
              "lastHttpStatus")
          val _cursorIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_cursor,
              "lastErrorCode")
          val _cursorIndexOfLastErrorSafeMessage: Int = getColumnIndexOrThrow(_cursor,
              "lastErrorSafeMessage")
          val _cursorIndexOfServerSegmentId: Int = getColumnIndexOrThrow(_cursor,
              "serverSegmentId")
          val _cursorIndexOfServerVerifiedAtUtcMs: Int = getColumnIndexOrThrow(_cursor,
              "serverVerifiedAtUtcMs")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor,
              "createdAtUtcMs")
          val _cursorIndexOfUpdatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor,
              "updatedAtUtcMs")
          val _result: UploadJobEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: String
            // Columns that the entity declares non-null are read directly with no NULL check.
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpSegmentId: String
            _tmpSegmentId = _cursor.getString(_cursorIndexOfSegmentId)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpServerUploadId: String?
            if (_cursor.isNull(_cursorIndexOfServerUploadId)) {
              _tmpServerUploadId = null
            } else {
              _tmpServerUploadId = _cursor.getString(_cursorIndexOfServerUploadId)
            }
            val _tmpNextOffsetBytes: Long
            _tmpNextOffsetBytes = _cursor.getLong(_cursorIndexOfNextOffsetBytes)
            val _tmpAttemptCount: Int
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount)
            val _tmpNextAttemptAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfNextAttemptAtUtcMs)) {
              _tmpNextAttemptAtUtcMs = null
            } else {
              _tmpNextAttemptAtUtcMs = _cursor.getLong(_cursorIndexOfNextAttemptAtUtcMs)
            }
            val _tmpLastHttpStatus: Int?
            if (_cursor.isNull(_cursorIndexOfLastHttpStatus)) {
              _tmpLastHttpStatus = null
            } else {
              _tmpLastHttpStatus = _cursor.getInt(_cursorIndexOfLastHttpStatus)
            }
            val _tmpLastErrorCode: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
              _tmpLastErrorCode = null
            } else {
              _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode)
            }
            val _tmpLastErrorSafeMessage: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorSafeMessage)) {
              _tmpLastErrorSafeMessage = null
            } else {
              _tmpLastErrorSafeMessage = _cursor.getString(_cursorIndexOfLastErrorSafeMessage)
            }
            val _tmpServerSegmentId: String?
            if (_cursor.isNull(_cursorIndexOfServerSegmentId)) {
              _tmpServerSegmentId = null
            } else {
              _tmpServerSegmentId = _cursor.getString(_cursorIndexOfServerSegmentId)
            }
            val _tmpServerVerifiedAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfServerVerifiedAtUtcMs)) {
              _tmpServerVerifiedAtUtcMs = null
            } else {
              _tmpServerVerifiedAtUtcMs = _cursor.getLong(_cursorIndexOfServerVerifiedAtUtcMs)
            }
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            val _tmpUpdatedAtUtcMs: Long
            _tmpUpdatedAtUtcMs = _cursor.getLong(_cursorIndexOfUpdatedAtUtcMs)
            // Arguments are positional, so their order has to match the parameter order of
            // UploadJobEntity, which is the same order the insert binds columns in.
            _result = UploadJobEntity(_tmpId,_tmpSegmentId,_tmpState,_tmpServerUploadId,_tmpNextOffsetBytes,_tmpAttemptCount,_tmpNextAttemptAtUtcMs,_tmpLastHttpStatus,_tmpLastErrorCode,_tmpLastErrorSafeMessage,_tmpServerSegmentId,_tmpServerVerifiedAtUtcMs,_tmpCreatedAtUtcMs,_tmpUpdatedAtUtcMs)
          } else {
            _result = null
          }
          return _result
        } finally {
          // The cursor is closed and the query released whether mapping succeeds or throws.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns up to limit jobs whose state is in the given list, oldest createdAtUtcMs first; the
   * SQL is built at call time because the number of IN placeholders depends on the list size.
   */
  public override suspend fun byStates(states: List<String>, limit: Int): List<UploadJobEntity> {
    val _stringBuilder: StringBuilder = newStringBuilder()
    _stringBuilder.append("SELECT * FROM upload_job WHERE state IN (")
    val _inputSize: Int = states.size
    // Writes one comma-separated placeholder per state; for states READY and UPLOADING with limit
    // 10 the SQL ends "IN (?,?) ORDER BY createdAtUtcMs ASC LIMIT ?", and READY, UPLOADING and 10
    // bind to positions 1, 2 and 3.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY createdAtUtcMs ASC LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    // One argument per state plus one for the limit; an empty list gives IN (), which SQLite
    // accepts and which matches no rows.
    val _argCount: Int = 1 + _inputSize
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, _argCount)
    var _argIndex: Int = 1
    // States bind in list order starting at 1; a state repeated in the list only repeats a value
    // in the IN set and changes no result.
    for (_item: String in states) {
      _statement.bindString(_argIndex, _item)
      _argIndex++
    }
    // The limit always takes the slot right after the last state placeholder.
    _argIndex = 1 + _inputSize
    // The limit is bound as an integer; SQLite treats a negative LIMIT as no limit and a zero
    // LIMIT as no rows.
    _statement.bindLong(_argIndex, limit.toLong())
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<List<UploadJobEntity>> {
      public override fun call(): List<UploadJobEntity> {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfSegmentId: Int = getColumnIndexOrThrow(_cursor, "segmentId")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfServerUploadId: Int = getColumnIndexOrThrow(_cursor,
              "serverUploadId")
          val _cursorIndexOfNextOffsetBytes: Int = getColumnIndexOrThrow(_cursor,
              "nextOffsetBytes")
          val _cursorIndexOfAttemptCount: Int = getColumnIndexOrThrow(_cursor,
              "attemptCount")
          val _cursorIndexOfNextAttemptAtUtcMs: Int = getColumnIndexOrThrow(_cursor,
              "nextAttemptAtUtcMs")
          val _cursorIndexOfLastHttpStatus: Int = getColumnIndexOrThrow(_cursor,
              "lastHttpStatus")
          val _cursorIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_cursor,
              "lastErrorCode")
          val _cursorIndexOfLastErrorSafeMessage: Int = getColumnIndexOrThrow(_cursor,
              "lastErrorSafeMessage")
          val _cursorIndexOfServerSegmentId: Int = getColumnIndexOrThrow(_cursor,
              "serverSegmentId")
          val _cursorIndexOfServerVerifiedAtUtcMs: Int = getColumnIndexOrThrow(_cursor,
              "serverVerifiedAtUtcMs")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor,
              "createdAtUtcMs")
          val _cursorIndexOfUpdatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor,
              "updatedAtUtcMs")
          // The list is sized from the cursor's row count, which is at most limit.
          val _result: MutableList<UploadJobEntity> = ArrayList<UploadJobEntity>(_cursor.getCount())
          // The cursor starts before the first row, so moveToNext visits every row exactly once
          // and an empty result returns an empty list.
          while (_cursor.moveToNext()) {
            val _item_1: UploadJobEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpSegmentId: String
            _tmpSegmentId = _cursor.getString(_cursorIndexOfSegmentId)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpServerUploadId: String?
            if (_cursor.isNull(_cursorIndexOfServerUploadId)) {
              _tmpServerUploadId = null
            } else {
              _tmpServerUploadId = _cursor.getString(_cursorIndexOfServerUploadId)
            }
            val _tmpNextOffsetBytes: Long
            _tmpNextOffsetBytes = _cursor.getLong(_cursorIndexOfNextOffsetBytes)
            val _tmpAttemptCount: Int
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount)
            val _tmpNextAttemptAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfNextAttemptAtUtcMs)) {
              _tmpNextAttemptAtUtcMs = null
            } else {
              _tmpNextAttemptAtUtcMs = _cursor.getLong(_cursorIndexOfNextAttemptAtUtcMs)
            }
            val _tmpLastHttpStatus: Int?
            if (_cursor.isNull(_cursorIndexOfLastHttpStatus)) {
              _tmpLastHttpStatus = null
            } else {
              _tmpLastHttpStatus = _cursor.getInt(_cursorIndexOfLastHttpStatus)
            }
            val _tmpLastErrorCode: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
              _tmpLastErrorCode = null
            } else {
              _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode)
            }
            val _tmpLastErrorSafeMessage: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorSafeMessage)) {
              _tmpLastErrorSafeMessage = null
            } else {
              _tmpLastErrorSafeMessage = _cursor.getString(_cursorIndexOfLastErrorSafeMessage)
            }
            val _tmpServerSegmentId: String?
            if (_cursor.isNull(_cursorIndexOfServerSegmentId)) {
              _tmpServerSegmentId = null
            } else {
              _tmpServerSegmentId = _cursor.getString(_cursorIndexOfServerSegmentId)
            }
            val _tmpServerVerifiedAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfServerVerifiedAtUtcMs)) {
              _tmpServerVerifiedAtUtcMs = null
            } else {
              _tmpServerVerifiedAtUtcMs = _cursor.getLong(_cursorIndexOfServerVerifiedAtUtcMs)
            }
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            val _tmpUpdatedAtUtcMs: Long
            _tmpUpdatedAtUtcMs = _cursor.getLong(_cursorIndexOfUpdatedAtUtcMs)
            // Built positionally exactly as in bySegment, so the two mappings must change together
            // if the entity changes.
            _item_1 =
                UploadJobEntity(_tmpId,_tmpSegmentId,_tmpState,_tmpServerUploadId,_tmpNextOffsetBytes,_tmpAttemptCount,_tmpNextAttemptAtUtcMs,_tmpLastHttpStatus,_tmpLastErrorCode,_tmpLastErrorSafeMessage,_tmpServerSegmentId,_tmpServerVerifiedAtUtcMs,_tmpCreatedAtUtcMs,_tmpUpdatedAtUtcMs)
            _result.add(_item_1)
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
   * Returns up to limit jobs in one exact state, ordered by nextAttemptAtUtcMs ascending; rows
   * with NULL there sort before any with a time, and ties have no defined order.
   */
  public override suspend fun retryable(state: String, limit: Int): List<UploadJobEntity> {
    val _sql: String =
        "SELECT * FROM upload_job WHERE state = ? ORDER BY nextAttemptAtUtcMs ASC LIMIT ?"
    // Two arguments, state at position 1 and limit at position 2.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, state)
    _argIndex = 2
    _statement.bindLong(_argIndex, limit.toLong())
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<List<UploadJobEntity>> {
      public override fun call(): List<UploadJobEntity> {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfSegmentId: Int = getColumnIndexOrThrow(_cursor, "segmentId")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfServerUploadId: Int = getColumnIndexOrThrow(_cursor,
              "serverUploadId")
          val _cursorIndexOfNextOffsetBytes: Int = getColumnIndexOrThrow(_cursor,
              "nextOffsetBytes")
          val _cursorIndexOfAttemptCount: Int = getColumnIndexOrThrow(_cursor,
              "attemptCount")
          val _cursorIndexOfNextAttemptAtUtcMs: Int = getColumnIndexOrThrow(_cursor,
              "nextAttemptAtUtcMs")
          val _cursorIndexOfLastHttpStatus: Int = getColumnIndexOrThrow(_cursor,
              "lastHttpStatus")
          val _cursorIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_cursor,
              "lastErrorCode")
          val _cursorIndexOfLastErrorSafeMessage: Int = getColumnIndexOrThrow(_cursor,
              "lastErrorSafeMessage")
          val _cursorIndexOfServerSegmentId: Int = getColumnIndexOrThrow(_cursor,
              "serverSegmentId")
          val _cursorIndexOfServerVerifiedAtUtcMs: Int = getColumnIndexOrThrow(_cursor,
              "serverVerifiedAtUtcMs")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor,
              "createdAtUtcMs")
          val _cursorIndexOfUpdatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor,
              "updatedAtUtcMs")
          // Mapping mirrors byStates row for row, only the source query differs.
          val _result: MutableList<UploadJobEntity> = ArrayList<UploadJobEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: UploadJobEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpSegmentId: String
            _tmpSegmentId = _cursor.getString(_cursorIndexOfSegmentId)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpServerUploadId: String?
            if (_cursor.isNull(_cursorIndexOfServerUploadId)) {
              _tmpServerUploadId = null
            } else {
              _tmpServerUploadId = _cursor.getString(_cursorIndexOfServerUploadId)
            }
            val _tmpNextOffsetBytes: Long
            _tmpNextOffsetBytes = _cursor.getLong(_cursorIndexOfNextOffsetBytes)
            val _tmpAttemptCount: Int
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount)
            val _tmpNextAttemptAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfNextAttemptAtUtcMs)) {
              _tmpNextAttemptAtUtcMs = null
            } else {
              _tmpNextAttemptAtUtcMs = _cursor.getLong(_cursorIndexOfNextAttemptAtUtcMs)
            }
            val _tmpLastHttpStatus: Int?
            if (_cursor.isNull(_cursorIndexOfLastHttpStatus)) {
              _tmpLastHttpStatus = null
            } else {
              _tmpLastHttpStatus = _cursor.getInt(_cursorIndexOfLastHttpStatus)
            }
            val _tmpLastErrorCode: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
              _tmpLastErrorCode = null
            } else {
              _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode)
            }
            val _tmpLastErrorSafeMessage: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorSafeMessage)) {
              _tmpLastErrorSafeMessage = null
            } else {
              _tmpLastErrorSafeMessage = _cursor.getString(_cursorIndexOfLastErrorSafeMessage)
            }
            val _tmpServerSegmentId: String?
            if (_cursor.isNull(_cursorIndexOfServerSegmentId)) {
              _tmpServerSegmentId = null
            } else {
              _tmpServerSegmentId = _cursor.getString(_cursorIndexOfServerSegmentId)
            }
            val _tmpServerVerifiedAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfServerVerifiedAtUtcMs)) {
              _tmpServerVerifiedAtUtcMs = null
            } else {
              _tmpServerVerifiedAtUtcMs = _cursor.getLong(_cursorIndexOfServerVerifiedAtUtcMs)
            }
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            val _tmpUpdatedAtUtcMs: Long
            _tmpUpdatedAtUtcMs = _cursor.getLong(_cursorIndexOfUpdatedAtUtcMs)
            _item =
                UploadJobEntity(_tmpId,_tmpSegmentId,_tmpState,_tmpServerUploadId,_tmpNextOffsetBytes,_tmpAttemptCount,_tmpNextAttemptAtUtcMs,_tmpLastHttpStatus,_tmpLastErrorCode,_tmpLastErrorSafeMessage,_tmpServerSegmentId,_tmpServerVerifiedAtUtcMs,_tmpCreatedAtUtcMs,_tmpUpdatedAtUtcMs)
            _result.add(_item)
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
   * Counts jobs in any of the given states, building the IN list the same way as byStates but with
   * no limit slot.
   */
  public override suspend fun countByStates(states: List<String>): Int {
    val _stringBuilder: StringBuilder = newStringBuilder()
    _stringBuilder.append("SELECT COUNT(*) FROM upload_job WHERE state IN (")
    val _inputSize: Int = states.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // No extra argument is added, so the count of bound values equals the list size; an empty list
    // gives IN () and a count of 0.
    val _argCount: Int = 0 + _inputSize
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, _argCount)
    var _argIndex: Int = 1
    for (_item: String in states) {
      _statement.bindString(_argIndex, _item)
      _argIndex++
    }
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Int> {
      public override fun call(): Int {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          val _result: Int
          // COUNT(*) always yields exactly one row, so the 0 branch only guards against an
          // unexpected empty cursor.
          if (_cursor.moveToFirst()) {
            val _tmp: Int
            _tmp = _cursor.getInt(0)
            _result = _tmp
          } else {
            _result = 0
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
   * Counts every row in upload_job regardless of state.
   */
  public override suspend fun countAll(): Int {
    val _sql: String = "SELECT COUNT(*) FROM upload_job"
    // No placeholders, so the pooled query is acquired with zero argument slots.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Int> {
      public override fun call(): Int {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          val _result: Int
          if (_cursor.moveToFirst()) {
            val _tmp: Int
            _tmp = _cursor.getInt(0)
            _result = _tmp
          } else {
            _result = 0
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
   * Returns up to limit joined rows for jobs in the given states, oldest job first, combining job
   * progress with its audio segment's file and format data and its recording session's mode and
   * time zone.
   */
  public override suspend fun pendingRows(states: List<String>, limit: Int): List<UploadJobRow> {
    val _stringBuilder: StringBuilder = newStringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT")
    _stringBuilder.append("\n")
    _stringBuilder.append("            upload_job.id AS jobId,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            upload_job.state AS state,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            upload_job.nextOffsetBytes AS nextOffsetBytes,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            upload_job.attemptCount AS attemptCount,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            upload_job.nextAttemptAtUtcMs AS nextAttemptAtUtcMs,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            upload_job.lastErrorCode AS lastErrorCode,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            upload_job.lastErrorSafeMessage AS lastErrorSafeMessage,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            upload_job.segmentId AS segmentId,")
    _stringBuilder.append("\n")
    // relativePath is selected twice, here and again as filename further down, so both
    // UploadJobRow fields always carry the same value.
    _stringBuilder.append("            audio_segment.relativePath AS relativePath,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            audio_segment.sizeBytes AS sizeBytes,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            audio_segment.sha256 AS sha256,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            audio_segment.codec AS codec,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            audio_segment.sampleRateHz AS sampleRateHz,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            audio_segment.channelCount AS channelCount,")
    _stringBuilder.append("\n")
    // The segment's segmentIndex is exposed under the name sequenceNo.
    _stringBuilder.append("            audio_segment.segmentIndex AS sequenceNo,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            audio_segment.relativePath AS filename,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            audio_segment.durationMs AS durationMs,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            audio_segment.startedAtUtcMs AS startedAtUtcMs,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            audio_segment.endedAtUtcMs AS endedAtUtcMs,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            recording_session.id AS sessionId,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            recording_session.mode AS mode,")
    _stringBuilder.append("\n")
    // This is the last selected column, at cursor index 21; the fixed indexes below depend on this
    // exact SELECT order.
    _stringBuilder.append("            recording_session.timezoneId AS timezoneId")
    _stringBuilder.append("\n")
    _stringBuilder.append("        FROM upload_job")
    _stringBuilder.append("\n")
    // Both joins are inner joins, so a job whose segment row is absent, or whose segment points to
    // a session row that is absent, is left out of the result entirely.
    _stringBuilder.append("        JOIN audio_segment ON audio_segment.id = upload_job.segmentId")
    _stringBuilder.append("\n")
    _stringBuilder.append("        JOIN recording_session ON recording_session.id = audio_segment.recordingSessionId")
    _stringBuilder.append("\n")
    // The IN list is built the same way as in byStates, with one placeholder per requested state.
    _stringBuilder.append("        WHERE upload_job.state IN (")
    val _inputSize: Int = states.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ORDER BY upload_job.createdAtUtcMs ASC")
    _stringBuilder.append("\n")
    _stringBuilder.append("        LIMIT ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    // One argument per state plus one for the limit; for three states the limit lands at position
    // 4.
    val _argCount: Int = 1 + _inputSize
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, _argCount)
    var _argIndex: Int = 1
    for (_item: String in states) {
      _statement.bindString(_argIndex, _item)
      _argIndex++
    }
    _argIndex = 1 + _inputSize
    _statement.bindLong(_argIndex, limit.toLong())
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<List<UploadJobRow>> {
      public override fun call(): List<UploadJobRow> {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          // Columns are read by fixed position rather than looked up by name, so adding, removing
          // or reordering a selected column without changing these indexes reads the wrong data.
          val _cursorIndexOfJobId: Int = 0
          val _cursorIndexOfState: Int = 1
          val _cursorIndexOfNextOffsetBytes: Int = 2
          val _cursorIndexOfAttemptCount: Int = 3
          val _cursorIndexOfNextAttemptAtUtcMs: Int = 4
          val _cursorIndexOfLastErrorCode: Int = 5
          val _cursorIndexOfLastErrorSafeMessage: Int = 6
          val _cursorIndexOfSegmentId: Int = 7
          // relativePath, codec, the sample rate, the channel count, the sequence number,
          // filename, startedAtUtcMs, sessionId, mode and timezoneId are read without NULL checks
          // because UploadJobRow declares them non-null.
          val _cursorIndexOfRelativePath: Int = 8
          val _cursorIndexOfSizeBytes: Int = 9
          val _cursorIndexOfSha256: Int = 10
          val _cursorIndexOfCodec: Int = 11
          val _cursorIndexOfSampleRateHz: Int = 12
          val _cursorIndexOfChannelCount: Int = 13
          val _cursorIndexOfSequenceNo: Int = 14
          val _cursorIndexOfFilename: Int = 15
          val _cursorIndexOfDurationMs: Int = 16
          val _cursorIndexOfStartedAtUtcMs: Int = 17
          val _cursorIndexOfEndedAtUtcMs: Int = 18
          val _cursorIndexOfSessionId: Int = 19
          val _cursorIndexOfMode: Int = 20
          val _cursorIndexOfTimezoneId: Int = 21
          val _result: MutableList<UploadJobRow> = ArrayList<UploadJobRow>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item_1: UploadJobRow
            val _tmpJobId: String
            _tmpJobId = _cursor.getString(_cursorIndexOfJobId)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpNextOffsetBytes: Long
            _tmpNextOffsetBytes = _cursor.getLong(_cursorIndexOfNextOffsetBytes)
            val _tmpAttemptCount: Int
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount)
            val _tmpNextAttemptAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfNextAttemptAtUtcMs)) {
              _tmpNextAttemptAtUtcMs = null
            } else {
              _tmpNextAttemptAtUtcMs = _cursor.getLong(_cursorIndexOfNextAttemptAtUtcMs)
            }
            val _tmpLastErrorCode: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
              _tmpLastErrorCode = null
            } else {
              _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode)
            }
            val _tmpLastErrorSafeMessage: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorSafeMessage)) {
              _tmpLastErrorSafeMessage = null
            } else {
              _tmpLastErrorSafeMessage = _cursor.getString(_cursorIndexOfLastErrorSafeMessage)
            }
            val _tmpSegmentId: String
            _tmpSegmentId = _cursor.getString(_cursorIndexOfSegmentId)
            val _tmpRelativePath: String
            _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath)
            // sizeBytes, sha256, durationMs and endedAtUtcMs are checked for NULL because
            // UploadJobRow declares them nullable.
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
            val _tmpCodec: String
            _tmpCodec = _cursor.getString(_cursorIndexOfCodec)
            val _tmpSampleRateHz: Int
            _tmpSampleRateHz = _cursor.getInt(_cursorIndexOfSampleRateHz)
            val _tmpChannelCount: Int
            _tmpChannelCount = _cursor.getInt(_cursorIndexOfChannelCount)
            val _tmpSequenceNo: Int
            _tmpSequenceNo = _cursor.getInt(_cursorIndexOfSequenceNo)
            val _tmpFilename: String
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename)
            val _tmpDurationMs: Long?
            if (_cursor.isNull(_cursorIndexOfDurationMs)) {
              _tmpDurationMs = null
            } else {
              _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs)
            }
            val _tmpStartedAtUtcMs: Long
            _tmpStartedAtUtcMs = _cursor.getLong(_cursorIndexOfStartedAtUtcMs)
            val _tmpEndedAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfEndedAtUtcMs)) {
              _tmpEndedAtUtcMs = null
            } else {
              _tmpEndedAtUtcMs = _cursor.getLong(_cursorIndexOfEndedAtUtcMs)
            }
            val _tmpSessionId: String
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId)
            val _tmpMode: String
            _tmpMode = _cursor.getString(_cursorIndexOfMode)
            val _tmpTimezoneId: String
            _tmpTimezoneId = _cursor.getString(_cursorIndexOfTimezoneId)
            // All 22 values are passed positionally and must follow the parameter order of
            // UploadJobRow.
            _item_1 =
                UploadJobRow(_tmpJobId,_tmpState,_tmpNextOffsetBytes,_tmpAttemptCount,_tmpNextAttemptAtUtcMs,_tmpLastErrorCode,_tmpLastErrorSafeMessage,_tmpSegmentId,_tmpRelativePath,_tmpSizeBytes,_tmpSha256,_tmpCodec,_tmpSampleRateHz,_tmpChannelCount,_tmpSequenceNo,_tmpFilename,_tmpDurationMs,_tmpStartedAtUtcMs,_tmpEndedAtUtcMs,_tmpSessionId,_tmpMode,_tmpTimezoneId)
            _result.add(_item_1)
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
   * Fetches the joined row for one job by id; the SELECT list and joins match pendingRows, so the
   * fixed cursor indexes below are the same.
   */
  public override suspend fun rowById(jobId: String): UploadJobRow? {
    val _sql: String = """
        SELECT
            upload_job.id AS jobId,
            upload_job.state AS state,
            upload_job.nextOffsetBytes AS nextOffsetBytes,
            upload_job.attemptCount AS attemptCount,
            upload_job.nextAttemptAtUtcMs AS nextAttemptAtUtcMs,
            upload_job.lastErrorCode AS lastErrorCode,
            upload_job.lastErrorSafeMessage AS lastErrorSafeMessage,
            upload_job.segmentId AS segmentId,
            audio_segment.relativePath AS relativePath,
            audio_segment.sizeBytes AS sizeBytes,
            audio_segment.sha256 AS sha256,
            audio_segment.codec AS codec,
            audio_segment.sampleRateHz AS sampleRateHz,
            audio_segment.channelCount AS channelCount,
            audio_segment.segmentIndex AS sequenceNo,
            audio_segment.relativePath AS filename,
            audio_segment.durationMs AS durationMs,
            audio_segment.startedAtUtcMs AS startedAtUtcMs,
            audio_segment.endedAtUtcMs AS endedAtUtcMs,
            recording_session.id AS sessionId,
            recording_session.mode AS mode,
            recording_session.timezoneId AS timezoneId
        FROM upload_job
        JOIN audio_segment ON audio_segment.id = upload_job.segmentId
        JOIN recording_session ON recording_session.id = audio_segment.recordingSessionId
        WHERE upload_job.id = ?
        LIMIT 1
        """
    // One argument, the job id for the WHERE clause.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, jobId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<UploadJobRow?>
        {
      public override fun call(): UploadJobRow? {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          val _cursorIndexOfJobId: Int = 0
          val _cursorIndexOfState: Int = 1
          val _cursorIndexOfNextOffsetBytes: Int = 2
          val _cursorIndexOfAttemptCount: Int = 3
          val _cursorIndexOfNextAttemptAtUtcMs: Int = 4
          val _cursorIndexOfLastErrorCode: Int = 5
          val _cursorIndexOfLastErrorSafeMessage: Int = 6
          val _cursorIndexOfSegmentId: Int = 7
          val _cursorIndexOfRelativePath: Int = 8
          val _cursorIndexOfSizeBytes: Int = 9
          val _cursorIndexOfSha256: Int = 10
          val _cursorIndexOfCodec: Int = 11
          val _cursorIndexOfSampleRateHz: Int = 12
          val _cursorIndexOfChannelCount: Int = 13
          val _cursorIndexOfSequenceNo: Int = 14
          val _cursorIndexOfFilename: Int = 15
          val _cursorIndexOfDurationMs: Int = 16
          val _cursorIndexOfStartedAtUtcMs: Int = 17
          val _cursorIndexOfEndedAtUtcMs: Int = 18
          val _cursorIndexOfSessionId: Int = 19
          val _cursorIndexOfMode: Int = 20
          val _cursorIndexOfTimezoneId: Int = 21
          // Null is returned both when no job has this id and when the job exists but its segment
          // or session row is absent, because of the inner joins.
          val _result: UploadJobRow?
          if (_cursor.moveToFirst()) {
            val _tmpJobId: String
            _tmpJobId = _cursor.getString(_cursorIndexOfJobId)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpNextOffsetBytes: Long
            _tmpNextOffsetBytes = _cursor.getLong(_cursorIndexOfNextOffsetBytes)
            val _tmpAttemptCount: Int
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount)
            val _tmpNextAttemptAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfNextAttemptAtUtcMs)) {
              _tmpNextAttemptAtUtcMs = null
            } else {
              _tmpNextAttemptAtUtcMs = _cursor.getLong(_cursorIndexOfNextAttemptAtUtcMs)
            }
            val _tmpLastErrorCode: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
              _tmpLastErrorCode = null
            } else {
              _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode)
            }
            val _tmpLastErrorSafeMessage: String?
            if (_cursor.isNull(_cursorIndexOfLastErrorSafeMessage)) {
              _tmpLastErrorSafeMessage = null
            } else {
              _tmpLastErrorSafeMessage = _cursor.getString(_cursorIndexOfLastErrorSafeMessage)
            }
            val _tmpSegmentId: String
            _tmpSegmentId = _cursor.getString(_cursorIndexOfSegmentId)
            val _tmpRelativePath: String
            _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath)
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
            val _tmpCodec: String
            _tmpCodec = _cursor.getString(_cursorIndexOfCodec)
            val _tmpSampleRateHz: Int
            _tmpSampleRateHz = _cursor.getInt(_cursorIndexOfSampleRateHz)
            val _tmpChannelCount: Int
            _tmpChannelCount = _cursor.getInt(_cursorIndexOfChannelCount)
            val _tmpSequenceNo: Int
            _tmpSequenceNo = _cursor.getInt(_cursorIndexOfSequenceNo)
            val _tmpFilename: String
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename)
            val _tmpDurationMs: Long?
            if (_cursor.isNull(_cursorIndexOfDurationMs)) {
              _tmpDurationMs = null
            } else {
              _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs)
            }
            val _tmpStartedAtUtcMs: Long
            _tmpStartedAtUtcMs = _cursor.getLong(_cursorIndexOfStartedAtUtcMs)
            val _tmpEndedAtUtcMs: Long?
            if (_cursor.isNull(_cursorIndexOfEndedAtUtcMs)) {
              _tmpEndedAtUtcMs = null
            } else {
              _tmpEndedAtUtcMs = _cursor.getLong(_cursorIndexOfEndedAtUtcMs)
            }
            val _tmpSessionId: String
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId)
            val _tmpMode: String
            _tmpMode = _cursor.getString(_cursorIndexOfMode)
            val _tmpTimezoneId: String
            _tmpTimezoneId = _cursor.getString(_cursorIndexOfTimezoneId)
            _result =
                UploadJobRow(_tmpJobId,_tmpState,_tmpNextOffsetBytes,_tmpAttemptCount,_tmpNextAttemptAtUtcMs,_tmpLastErrorCode,_tmpLastErrorSafeMessage,_tmpSegmentId,_tmpRelativePath,_tmpSizeBytes,_tmpSha256,_tmpCodec,_tmpSampleRateHz,_tmpChannelCount,_tmpSequenceNo,_tmpFilename,_tmpDurationMs,_tmpStartedAtUtcMs,_tmpEndedAtUtcMs,_tmpSessionId,_tmpMode,_tmpTimezoneId)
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
   * Lists the ids of all jobs in READY, UPLOADING or RETRY_WAIT, with no limit and no defined
   * order; FAILED_MANUAL_ACTION jobs and any other states are excluded.
   */
  public override suspend fun activeJobIds(): List<String> {
    val _sql: String =
        "SELECT id FROM upload_job WHERE state IN ('READY','UPLOADING','RETRY_WAIT')"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<String>>
        {
      public override fun call(): List<String> {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          // Each row holds a single id column, read at index 0 and collected in cursor order.
          val _result: MutableList<String> = ArrayList<String>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: String
            _item = _cursor.getString(0)
            _result.add(_item)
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
   * Returns an empty list, so no type converter classes are declared for this DAO; every column it
   * reads or writes is a plain string or number.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
