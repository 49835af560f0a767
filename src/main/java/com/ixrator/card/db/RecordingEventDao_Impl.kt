/*
 * Stores, prunes and reads recording event rows through Room. Inserts bind the nine entity fields
 * in column order inside a write transaction. Deletes reuse one shared statement that is acquired,
 * bound, run and released on each call. Reads return the newest rows up to a limit and map each
 * cursor row back into an entity. All three methods suspend and run their work through
 * CoroutinesRoom.execute, and only the read passes a cancellation signal so a cancelled coroutine
 * can stop its query.
 */
package com.ixrator.card.db

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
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

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class RecordingEventDao_Impl(
  __db: RoomDatabase,
) : RecordingEventDao {
  /**
   * Database that every statement, transaction and query in this class runs against.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call, so the SQL is prepared from one place.
   */
  private val __insertionAdapterOfRecordingEventEntity: EntityInsertionAdapter<RecordingEventEntity>

  /**
   * Shared delete statement, so each deleteOlderThan call must acquire it and release it after
   * use.
   */
  private val __preparedStmtOfDeleteOlderThan: SharedSQLiteStatement

  init {
    this.__db = __db
    this.__insertionAdapterOfRecordingEventEntity = object :
        EntityInsertionAdapter<RecordingEventEntity>(__db) {
      // INSERT OR ABORT means an event with an existing id fails instead of overwriting the stored
      // row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `recording_event` (`id`,`listeningSessionId`,`recordingSessionId`,`segmentId`,`timestampUtcMs`,`elapsedNs`,`eventCode`,`severity`,`safeMetadataJson`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Bind indexes 1 to 9 must follow the column order in createQuery; swapping two lines would
      // store values in the wrong columns without an error.
      protected override fun bind(statement: SupportSQLiteStatement, entity: RecordingEventEntity) {
        statement.bindString(1, entity.id)
        // The three optional ids bind SQL NULL when absent, because bindString only accepts a
        // non-null String.
        if (entity.listeningSessionId == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, entity.listeningSessionId)
        }
        if (entity.recordingSessionId == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, entity.recordingSessionId)
        }
        if (entity.segmentId == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, entity.segmentId)
        }
        // Both time values are non-null Longs, so they bind directly with no null check.
        statement.bindLong(5, entity.timestampUtcMs)
        statement.bindLong(6, entity.elapsedNs)
        statement.bindString(7, entity.eventCode)
        statement.bindString(8, entity.severity)
        statement.bindString(9, entity.safeMetadataJson)
      }
    }
    // The single parameter is a UTC millisecond cutoff supplied by deleteOlderThan.
    this.__preparedStmtOfDeleteOlderThan = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM recording_event WHERE timestampUtcMs < ?"
        return _query
      }
    }
  }

  /**
   * If the insert throws, for example on a duplicate id, setTransactionSuccessful is skipped,
   * endTransaction rolls back, and the exception reaches the caller.
   */
  public override suspend fun insert(event: RecordingEventEntity): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfRecordingEventEntity.insert(event)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * The comparison is strictly less than: with a cutoff of 1000, a row at 999 is deleted and a row
   * at exactly 1000 is kept.
   */
  public override suspend fun deleteOlderThan(beforeUtcMs: Long): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // The statement is bound before the transaction starts, and the outer finally releases it
      // even when execution or the transaction fails.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteOlderThan.acquire()
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, beforeUtcMs)
      try {
        __db.beginTransaction()
        try {
          // The count of deleted rows is discarded; zero matching rows is not an error.
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteOlderThan.release(_stmt)
      }
    }
  })

  /**
   * Returns at most limit rows, newest timestamp first. A limit of 0 gives an empty list, a
   * negative limit means no bound in SQLite, and rows with equal timestamps come back in no
   * guaranteed order.
   */
  public override suspend fun recent(limit: Int): List<RecordingEventEntity> {
    val _sql: String = "SELECT * FROM recording_event ORDER BY timestampUtcMs DESC LIMIT ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, limit.toLong())
    // Passed to both the query and execute so that cancelling the calling coroutine can interrupt
    // the running query.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<RecordingEventEntity>> {
      public override fun call(): List<RecordingEventEntity> {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          // Columns are found by name once per query, before the loop; a missing column throws
          // instead of reading the wrong index.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfListeningSessionId: Int = getColumnIndexOrThrow(_cursor, "listeningSessionId")
          val _cursorIndexOfRecordingSessionId: Int = getColumnIndexOrThrow(_cursor, "recordingSessionId")
          val _cursorIndexOfSegmentId: Int = getColumnIndexOrThrow(_cursor, "segmentId")
          val _cursorIndexOfTimestampUtcMs: Int = getColumnIndexOrThrow(_cursor, "timestampUtcMs")
          val _cursorIndexOfElapsedNs: Int = getColumnIndexOrThrow(_cursor, "elapsedNs")
          val _cursorIndexOfEventCode: Int = getColumnIndexOrThrow(_cursor, "eventCode")
          val _cursorIndexOfSeverity: Int = getColumnIndexOrThrow(_cursor, "severity")
          val _cursorIndexOfSafeMetadataJson: Int = getColumnIndexOrThrow(_cursor, "safeMetadataJson")
          // Presized to the cursor's row count, which can be at most limit.
          val _result: MutableList<RecordingEventEntity> = ArrayList<RecordingEventEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: RecordingEventEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpListeningSessionId: String?
            if (_cursor.isNull(_cursorIndexOfListeningSessionId)) {
              _tmpListeningSessionId = null
            } else {
              _tmpListeningSessionId = _cursor.getString(_cursorIndexOfListeningSessionId)
            }
            val _tmpRecordingSessionId: String?
            if (_cursor.isNull(_cursorIndexOfRecordingSessionId)) {
              _tmpRecordingSessionId = null
            } else {
              _tmpRecordingSessionId = _cursor.getString(_cursorIndexOfRecordingSessionId)
            }
            val _tmpSegmentId: String?
            if (_cursor.isNull(_cursorIndexOfSegmentId)) {
              _tmpSegmentId = null
            } else {
              _tmpSegmentId = _cursor.getString(_cursorIndexOfSegmentId)
            }
            val _tmpTimestampUtcMs: Long
            _tmpTimestampUtcMs = _cursor.getLong(_cursorIndexOfTimestampUtcMs)
            val _tmpElapsedNs: Long
            _tmpElapsedNs = _cursor.getLong(_cursorIndexOfElapsedNs)
            val _tmpEventCode: String
            _tmpEventCode = _cursor.getString(_cursorIndexOfEventCode)
            val _tmpSeverity: String
            _tmpSeverity = _cursor.getString(_cursorIndexOfSeverity)
            val _tmpSafeMetadataJson: String
            _tmpSafeMetadataJson = _cursor.getString(_cursorIndexOfSafeMetadataJson)
            // Constructor arguments are positional, so their order must match the field order of
            // RecordingEventEntity.
            _item = RecordingEventEntity(_tmpId,_tmpListeningSessionId,_tmpRecordingSessionId,_tmpSegmentId,_tmpTimestampUtcMs,_tmpElapsedNs,_tmpEventCode,_tmpSeverity,_tmpSafeMetadataJson)
            _result.add(_item)
          }
          return _result
        } finally {
          // Runs on success and on exception, closing the cursor and returning the query object to
          // Room's pool.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Every column is a plain String or Long, so no type converters are needed.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
