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
import java.util.concurrent.Callable
import javax.`annotation`.processing.Generated
import kotlin.collections.emptyList

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName"])
public class VadIntervalDao_Impl(
  __db: RoomDatabase,
) : VadIntervalDao {
  private val __db: RoomDatabase

  private val __insertionAdapterOfVadIntervalEntity: EntityInsertionAdapter<VadIntervalEntity>

  private val __preparedStmtOfMarkUploaded: SharedSQLiteStatement

  private val __preparedStmtOfDeleteForSegment: SharedSQLiteStatement
  init {
    this.__db = __db
    this.__insertionAdapterOfVadIntervalEntity = object : EntityInsertionAdapter<VadIntervalEntity>(__db) {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `vad_interval` (`id`,`segmentId`,`recordingSessionId`,`sequenceNo`,`startMs`,`endMs`,`source`,`intervalsJson`,`state`,`createdAtUtcMs`,`updatedAtUtcMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: VadIntervalEntity) {
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.segmentId)
        statement.bindString(3, entity.recordingSessionId)
        statement.bindLong(4, entity.sequenceNo.toLong())
        statement.bindLong(5, entity.startMs)
        statement.bindLong(6, entity.endMs)
        statement.bindString(7, entity.source)
        statement.bindString(8, entity.intervalsJson)
        statement.bindString(9, entity.state)
        statement.bindLong(10, entity.createdAtUtcMs)
        statement.bindLong(11, entity.updatedAtUtcMs)
      }
    }
    this.__preparedStmtOfMarkUploaded = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE vad_interval SET state = ?, updatedAtUtcMs = ? WHERE segmentId = ?"
        return _query
      }
    }
    this.__preparedStmtOfDeleteForSegment = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM vad_interval WHERE segmentId = ?"
        return _query
      }
    }
  }

  public override suspend fun upsert(interval: VadIntervalEntity): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfVadIntervalEntity.insert(interval)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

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

  public override suspend fun deleteForSegment(segmentId: String): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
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

  public override suspend fun forSegment(segmentId: String): List<VadIntervalEntity> {
    val _sql: String = "SELECT * FROM vad_interval WHERE segmentId = ? ORDER BY sequenceNo ASC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, segmentId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<VadIntervalEntity>> {
      public override fun call(): List<VadIntervalEntity> {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfSegmentId: Int = getColumnIndexOrThrow(_cursor, "segmentId")
          val _cursorIndexOfRecordingSessionId: Int = getColumnIndexOrThrow(_cursor, "recordingSessionId")
          val _cursorIndexOfSequenceNo: Int = getColumnIndexOrThrow(_cursor, "sequenceNo")
          val _cursorIndexOfStartMs: Int = getColumnIndexOrThrow(_cursor, "startMs")
          val _cursorIndexOfEndMs: Int = getColumnIndexOrThrow(_cursor, "endMs")
          val _cursorIndexOfSource: Int = getColumnIndexOrThrow(_cursor, "source")
          val _cursorIndexOfIntervalsJson: Int = getColumnIndexOrThrow(_cursor, "intervalsJson")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "createdAtUtcMs")
          val _cursorIndexOfUpdatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "updatedAtUtcMs")
          val _result: MutableList<VadIntervalEntity> = ArrayList<VadIntervalEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: VadIntervalEntity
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
            val _tmpSource: String
            _tmpSource = _cursor.getString(_cursorIndexOfSource)
            val _tmpIntervalsJson: String
            _tmpIntervalsJson = _cursor.getString(_cursorIndexOfIntervalsJson)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            val _tmpUpdatedAtUtcMs: Long
            _tmpUpdatedAtUtcMs = _cursor.getLong(_cursorIndexOfUpdatedAtUtcMs)
            _item = VadIntervalEntity(_tmpId,_tmpSegmentId,_tmpRecordingSessionId,_tmpSequenceNo,_tmpStartMs,_tmpEndMs,_tmpSource,_tmpIntervalsJson,_tmpState,_tmpCreatedAtUtcMs,_tmpUpdatedAtUtcMs)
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

  public override suspend fun forSession(sessionId: String): List<VadIntervalEntity> {
    val _sql: String = "SELECT * FROM vad_interval WHERE recordingSessionId = ? ORDER BY sequenceNo ASC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, sessionId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<VadIntervalEntity>> {
      public override fun call(): List<VadIntervalEntity> {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfSegmentId: Int = getColumnIndexOrThrow(_cursor, "segmentId")
          val _cursorIndexOfRecordingSessionId: Int = getColumnIndexOrThrow(_cursor, "recordingSessionId")
          val _cursorIndexOfSequenceNo: Int = getColumnIndexOrThrow(_cursor, "sequenceNo")
          val _cursorIndexOfStartMs: Int = getColumnIndexOrThrow(_cursor, "startMs")
          val _cursorIndexOfEndMs: Int = getColumnIndexOrThrow(_cursor, "endMs")
          val _cursorIndexOfSource: Int = getColumnIndexOrThrow(_cursor, "source")
          val _cursorIndexOfIntervalsJson: Int = getColumnIndexOrThrow(_cursor, "intervalsJson")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "createdAtUtcMs")
          val _cursorIndexOfUpdatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "updatedAtUtcMs")
          val _result: MutableList<VadIntervalEntity> = ArrayList<VadIntervalEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: VadIntervalEntity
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
            val _tmpSource: String
            _tmpSource = _cursor.getString(_cursorIndexOfSource)
            val _tmpIntervalsJson: String
            _tmpIntervalsJson = _cursor.getString(_cursorIndexOfIntervalsJson)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            val _tmpUpdatedAtUtcMs: Long
            _tmpUpdatedAtUtcMs = _cursor.getLong(_cursorIndexOfUpdatedAtUtcMs)
            _item = VadIntervalEntity(_tmpId,_tmpSegmentId,_tmpRecordingSessionId,_tmpSequenceNo,_tmpStartMs,_tmpEndMs,_tmpSource,_tmpIntervalsJson,_tmpState,_tmpCreatedAtUtcMs,_tmpUpdatedAtUtcMs)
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

  public override suspend fun countAll(): Int {
    val _sql: String = "SELECT COUNT(*) FROM vad_interval"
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

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
