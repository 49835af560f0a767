/*
 * Implements SpeakerEmbeddingDao on a RoomDatabase and runs every method as a suspending call
 * through CoroutinesRoom.execute. Writes pass true as the transaction flag and also wrap their
 * work in beginTransaction, setTransactionSuccessful and endTransaction, so a failure rolls back
 * the whole call. The insertion adapter and the two shared update and delete statements are built
 * once in init and then reused. Each use acquires a statement, binds its arguments by position,
 * runs it and releases it in a finally block. Reads take a pooled RoomSQLiteQuery, run it with a
 * cancellation signal and map each cursor row to a SpeakerEmbeddingEntity.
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

@Suppress("UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName")
public class SpeakerEmbeddingDao_Impl(
  __db: RoomDatabase,
) : SpeakerEmbeddingDao {
  private val __db: RoomDatabase

  /**
   * Uses INSERT OR REPLACE, so an item whose id already exists overwrites that whole row; two
   * items with the same id in one list leave one row holding the later item.
   */
  private val __insertionAdapterOfSpeakerEmbeddingEntity:
      EntityInsertionAdapter<SpeakerEmbeddingEntity>

  /**
   * Shared statements are handed out one at a time, so every acquire must be matched by a release,
   * even when execution throws.
   */
  private val __preparedStmtOfMarkUploaded: SharedSQLiteStatement

  private val __preparedStmtOfDeleteForSegment: SharedSQLiteStatement
  init {
    this.__db = __db
    this.__insertionAdapterOfSpeakerEmbeddingEntity = object :
        EntityInsertionAdapter<SpeakerEmbeddingEntity>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `speaker_embedding` (`id`,`segmentId`,`recordingSessionId`,`sequenceNo`,`startMs`,`endMs`,`embeddingJson`,`modelVersion`,`state`,`createdAtUtcMs`,`updatedAtUtcMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 11 must follow the column order in createQuery; reordering either side
      // without the other writes values into the wrong columns.
      protected override fun bind(statement: SupportSQLiteStatement, entity: SpeakerEmbeddingEntity) {
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.segmentId)
        statement.bindString(3, entity.recordingSessionId)
        // sequenceNo is an Int and is widened because SQLite integers bind as long.
        statement.bindLong(4, entity.sequenceNo.toLong())
        statement.bindLong(5, entity.startMs)
        statement.bindLong(6, entity.endMs)
        statement.bindString(7, entity.embeddingJson)
        statement.bindString(8, entity.modelVersion)
        statement.bindString(9, entity.state)
        statement.bindLong(10, entity.createdAtUtcMs)
        statement.bindLong(11, entity.updatedAtUtcMs)
      }
    }
    // Matches on segmentId, not id, so it updates every embedding row of the segment at once.
    this.__preparedStmtOfMarkUploaded = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String =
          "UPDATE speaker_embedding SET state = ?, updatedAtUtcMs = ? WHERE segmentId = ?"
    }
    this.__preparedStmtOfDeleteForSegment = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String =
          "DELETE FROM speaker_embedding WHERE segmentId = ?"
    }
  }

  /**
   * All items go in one transaction: if any insert throws, setTransactionSuccessful is skipped and
   * endTransaction rolls back the rows already written. An empty list writes nothing.
   */
  public override suspend fun upsertAll(items: List<SpeakerEmbeddingEntity>): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfSpeakerEmbeddingEntity.insert(items)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Stores whatever state string is passed. For example, ("seg1", "UPLOADED", 1000) binds ?1 =
   * "UPLOADED", ?2 = 1000 and ?3 = "seg1".
   */
  public override suspend fun markUploaded(
    segmentId: String,
    state: String,
    updatedAt: Long,
  ): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfMarkUploaded.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, state)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindString(_argIndex, segmentId)
      // The outer finally returns the statement to the shared pool even if the update or the
      // transaction calls throw.
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfMarkUploaded.release(_stmt)
      }
    }
  })

  /**
   * Removes every row of the segment. A segment with no rows deletes zero rows and raises no
   * error.
   */
  public override suspend fun deleteForSegment(segmentId: String): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteForSegment.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, segmentId)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteForSegment.release(_stmt)
      }
    }
  })

  /**
   * Arguments are bound before execute. The pooled query is released only inside call, after the
   * cursor is read. Rows come back ordered by sequenceNo ascending, and an empty list is returned
   * when nothing matches.
   */
  public override suspend fun forSegment(segmentId: String): List<SpeakerEmbeddingEntity> {
    val _sql: String = "SELECT * FROM speaker_embedding WHERE segmentId = ? ORDER BY sequenceNo ASC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, segmentId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<SpeakerEmbeddingEntity>> {
      public override fun call(): List<SpeakerEmbeddingEntity> {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          // Columns are found by name, so a table lacking any of these columns throws here rather
          // than reading wrong data.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfSegmentId: Int = getColumnIndexOrThrow(_cursor, "segmentId")
          val _cursorIndexOfRecordingSessionId: Int = getColumnIndexOrThrow(_cursor, "recordingSessionId")
          val _cursorIndexOfSequenceNo: Int = getColumnIndexOrThrow(_cursor, "sequenceNo")
          val _cursorIndexOfStartMs: Int = getColumnIndexOrThrow(_cursor, "startMs")
          val _cursorIndexOfEndMs: Int = getColumnIndexOrThrow(_cursor, "endMs")
          val _cursorIndexOfEmbeddingJson: Int = getColumnIndexOrThrow(_cursor, "embeddingJson")
          val _cursorIndexOfModelVersion: Int = getColumnIndexOrThrow(_cursor, "modelVersion")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "createdAtUtcMs")
          val _cursorIndexOfUpdatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "updatedAtUtcMs")
          // getCount only sizes the list up front; the loop still adds one entity per row.
          val _result: MutableList<SpeakerEmbeddingEntity> = ArrayList<SpeakerEmbeddingEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: SpeakerEmbeddingEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpSegmentId: String
            _tmpSegmentId = _cursor.getString(_cursorIndexOfSegmentId)
            val _tmpRecordingSessionId: String
            _tmpRecordingSessionId = _cursor.getString(_cursorIndexOfRecordingSessionId)
            val _tmpSequenceNo: Int
            _tmpSequenceNo = _cursor.getInt(_cursorIndexOfSequenceNo)
            val _tmpStartMs: Long
            _tmpStartMs = _cursor.getLong(_cursorIndexOfStartMs)
            val _tmpEndMs: Long
            _tmpEndMs = _cursor.getLong(_cursorIndexOfEndMs)
            val _tmpEmbeddingJson: String
            _tmpEmbeddingJson = _cursor.getString(_cursorIndexOfEmbeddingJson)
            val _tmpModelVersion: String
            _tmpModelVersion = _cursor.getString(_cursorIndexOfModelVersion)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            val _tmpUpdatedAtUtcMs: Long
            _tmpUpdatedAtUtcMs = _cursor.getLong(_cursorIndexOfUpdatedAtUtcMs)
            _item = SpeakerEmbeddingEntity(_tmpId,_tmpSegmentId,_tmpRecordingSessionId,_tmpSequenceNo,_tmpStartMs,_tmpEndMs,_tmpEmbeddingJson,_tmpModelVersion,_tmpState,_tmpCreatedAtUtcMs,_tmpUpdatedAtUtcMs)
            _result.add(_item)
          }
          // The finally block still runs after this return, closing the cursor and releasing the
          // query.
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Reads the row count from column 0 of the single result row.
   */
  public override suspend fun countAll(): Int {
    val _sql: String = "SELECT COUNT(*) FROM speaker_embedding"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Int> {
      public override fun call(): Int {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          val _result: Int
          // COUNT(*) normally yields one row; the 0 branch only covers a cursor with no rows.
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
   * Returns an empty list because every mapped column is a String, Int or Long bound directly.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
