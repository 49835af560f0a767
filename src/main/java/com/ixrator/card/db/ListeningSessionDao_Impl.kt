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
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ListeningSessionDao_Impl(
  __db: RoomDatabase,
) : ListeningSessionDao {
  private val __db: RoomDatabase

  private val __insertionAdapterOfListeningSessionEntity:
      EntityInsertionAdapter<ListeningSessionEntity>

  private val __preparedStmtOfEndSession: SharedSQLiteStatement

  init {
    this.__db = __db
    this.__insertionAdapterOfListeningSessionEntity = object :
        EntityInsertionAdapter<ListeningSessionEntity>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `listening_session` (`id`,`startedAtUtcMs`,`endedAtUtcMs`,`startedElapsedNs`,`endedElapsedNs`,`timezoneId`,`offsetSeconds`,`startReason`,`endReason`,`nextUploadCheckUtcMs`,`state`,`createdAtUtcMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: ListeningSessionEntity) {
        statement.bindString(1, entity.id)
        statement.bindLong(2, entity.startedAtUtcMs)
        val _tmpEndedAtUtcMs: Long? = entity.endedAtUtcMs
        if (_tmpEndedAtUtcMs == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpEndedAtUtcMs)
        }
        statement.bindLong(4, entity.startedElapsedNs)
        val _tmpEndedElapsedNs: Long? = entity.endedElapsedNs
        if (_tmpEndedElapsedNs == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndedElapsedNs)
        }
        statement.bindString(6, entity.timezoneId)
        statement.bindLong(7, entity.offsetSeconds.toLong())
        statement.bindString(8, entity.startReason)
        val _tmpEndReason: String? = entity.endReason
        if (_tmpEndReason == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, _tmpEndReason)
        }
        statement.bindLong(10, entity.nextUploadCheckUtcMs)
        statement.bindString(11, entity.state)
        statement.bindLong(12, entity.createdAtUtcMs)
      }
    }
    this.__preparedStmtOfEndSession = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE listening_session SET endedAtUtcMs = ?, endedElapsedNs = ?, endReason = ?, state = ? WHERE id = ?"
        return _query
      }
    }
  }

  public override suspend fun upsert(session: ListeningSessionEntity): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfListeningSessionEntity.insert(session)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun endSession(
    id: String,
    endedAtUtcMs: Long,
    endedElapsedNs: Long,
    endReason: String,
    state: String,
  ): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfEndSession.acquire()
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, endedAtUtcMs)
      _argIndex = 2
      _stmt.bindLong(_argIndex, endedElapsedNs)
      _argIndex = 3
      _stmt.bindString(_argIndex, endReason)
      _argIndex = 4
      _stmt.bindString(_argIndex, state)
      _argIndex = 5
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
        __preparedStmtOfEndSession.release(_stmt)
      }
    }
  })

  public override suspend fun get(id: String): ListeningSessionEntity? {
    val _sql: String = "SELECT * FROM listening_session WHERE id = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, id)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<ListeningSessionEntity?> {
      public override fun call(): ListeningSessionEntity? {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfStartedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "startedAtUtcMs")
          val _cursorIndexOfEndedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "endedAtUtcMs")
          val _cursorIndexOfStartedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "startedElapsedNs")
          val _cursorIndexOfEndedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "endedElapsedNs")
          val _cursorIndexOfTimezoneId: Int = getColumnIndexOrThrow(_cursor, "timezoneId")
          val _cursorIndexOfOffsetSeconds: Int = getColumnIndexOrThrow(_cursor, "offsetSeconds")
          val _cursorIndexOfStartReason: Int = getColumnIndexOrThrow(_cursor, "startReason")
          val _cursorIndexOfEndReason: Int = getColumnIndexOrThrow(_cursor, "endReason")
          val _cursorIndexOfNextUploadCheckUtcMs: Int = getColumnIndexOrThrow(_cursor, "nextUploadCheckUtcMs")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "createdAtUtcMs")
          val _result: ListeningSessionEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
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
            val _tmpTimezoneId: String
            _tmpTimezoneId = _cursor.getString(_cursorIndexOfTimezoneId)
            val _tmpOffsetSeconds: Int
            _tmpOffsetSeconds = _cursor.getInt(_cursorIndexOfOffsetSeconds)
            val _tmpStartReason: String
            _tmpStartReason = _cursor.getString(_cursorIndexOfStartReason)
            val _tmpEndReason: String?
            if (_cursor.isNull(_cursorIndexOfEndReason)) {
              _tmpEndReason = null
            } else {
              _tmpEndReason = _cursor.getString(_cursorIndexOfEndReason)
            }
            val _tmpNextUploadCheckUtcMs: Long
            _tmpNextUploadCheckUtcMs = _cursor.getLong(_cursorIndexOfNextUploadCheckUtcMs)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            _result = ListeningSessionEntity(_tmpId,_tmpStartedAtUtcMs,_tmpEndedAtUtcMs,_tmpStartedElapsedNs,_tmpEndedElapsedNs,_tmpTimezoneId,_tmpOffsetSeconds,_tmpStartReason,_tmpEndReason,_tmpNextUploadCheckUtcMs,_tmpState,_tmpCreatedAtUtcMs)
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

  public override suspend fun latestByState(state: String): ListeningSessionEntity? {
    val _sql: String = "SELECT * FROM listening_session WHERE state = ? ORDER BY startedAtUtcMs DESC LIMIT 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, state)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<ListeningSessionEntity?> {
      public override fun call(): ListeningSessionEntity? {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfStartedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "startedAtUtcMs")
          val _cursorIndexOfEndedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "endedAtUtcMs")
          val _cursorIndexOfStartedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "startedElapsedNs")
          val _cursorIndexOfEndedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "endedElapsedNs")
          val _cursorIndexOfTimezoneId: Int = getColumnIndexOrThrow(_cursor, "timezoneId")
          val _cursorIndexOfOffsetSeconds: Int = getColumnIndexOrThrow(_cursor, "offsetSeconds")
          val _cursorIndexOfStartReason: Int = getColumnIndexOrThrow(_cursor, "startReason")
          val _cursorIndexOfEndReason: Int = getColumnIndexOrThrow(_cursor, "endReason")
          val _cursorIndexOfNextUploadCheckUtcMs: Int = getColumnIndexOrThrow(_cursor, "nextUploadCheckUtcMs")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "createdAtUtcMs")
          val _result: ListeningSessionEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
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
            val _tmpTimezoneId: String
            _tmpTimezoneId = _cursor.getString(_cursorIndexOfTimezoneId)
            val _tmpOffsetSeconds: Int
            _tmpOffsetSeconds = _cursor.getInt(_cursorIndexOfOffsetSeconds)
            val _tmpStartReason: String
            _tmpStartReason = _cursor.getString(_cursorIndexOfStartReason)
            val _tmpEndReason: String?
            if (_cursor.isNull(_cursorIndexOfEndReason)) {
              _tmpEndReason = null
            } else {
              _tmpEndReason = _cursor.getString(_cursorIndexOfEndReason)
            }
            val _tmpNextUploadCheckUtcMs: Long
            _tmpNextUploadCheckUtcMs = _cursor.getLong(_cursorIndexOfNextUploadCheckUtcMs)
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            _result = ListeningSessionEntity(_tmpId,_tmpStartedAtUtcMs,_tmpEndedAtUtcMs,_tmpStartedElapsedNs,_tmpEndedElapsedNs,_tmpTimezoneId,_tmpOffsetSeconds,_tmpStartReason,_tmpEndReason,_tmpNextUploadCheckUtcMs,_tmpState,_tmpCreatedAtUtcMs)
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

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
