/*
 * Stores and loads RecordingSessionEntity rows in the recording_session table through Room,
 * running every operation via CoroutinesRoom.execute so callers simply suspend. Whole-entity
 * writes (upsert, update) bind all sixteen columns by position through adapters built once in
 * init. Targeted writes (endSession, markAllUnfinished) bind a few values into shared prepared
 * statements, which must be acquired before binding and released afterwards. Reads look up column
 * indexes by name and rebuild each entity field by field, turning SQL NULL into Kotlin null and
 * 0/1 integers into Booleans. Every write runs inside a begin/setSuccessful/end transaction, so an
 * exception before setTransactionSuccessful rolls the change back.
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
import java.util.ArrayList
import java.util.concurrent.Callable

@Suppress("UNCHECKED_CAST", "DEPRECATION", "ACTION_WORD_NAME", "UNUSED_ANONYMOUS_PARAMETER")
class RecordingSessionDao_Impl(
  __db: RoomDatabase,
) : RecordingSessionDao {
  /**
   * The database passed to the constructor; every adapter and shared statement below is built on
   * it, and every query and transaction runs against it.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by upsert; it turns an entity into a single INSERT OR REPLACE row.
   */
  private val __insertionAdapterOfRecordingSessionEntity: EntityInsertionAdapter<RecordingSessionEntity>
  /**
   * Built once and reused by update; it matches the target row by the entity's own id.
   */
  private val __updateAdapterOfRecordingSessionEntity: EntityDeletionOrUpdateAdapter<RecordingSessionEntity>
  /**
   * Reused across endSession calls; acquire and release must always be paired around each use.
   */
  private val __preparedStmtOfEndSession: SharedSQLiteStatement
  /**
   * Reused across markAllUnfinished calls, with the same acquire/release pairing as the endSession
   * statement.
   */
  private val __preparedStmtOfMarkAllUnfinished: SharedSQLiteStatement
  init {
    this.__db = __db
    this.__insertionAdapterOfRecordingSessionEntity = object : EntityInsertionAdapter<RecordingSessionEntity>(__db) {
      // The column list fixes the bind positions 1 to 16 used below. Adding or reordering a column
      // means changing this list, both bind methods and both read paths together. REPLACE resolves
      // a key conflict by removing the old row and inserting this one, so upsert overwrites rather
      // than fails.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recording_session` (`id`,`listeningSessionId`,`mode`,`startedAtUtcMs`,`endedAtUtcMs`,`startedElapsedNs`,`endedElapsedNs`,`timezoneId`,`state`,`endReason`,`mediaPlaybackObserved`,`favorite`,`localRetention`,`serverRetention`,`createdAtUtcMs`,`updatedAtUtcMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Nullable fields are bound with bindNull explicitly, because bindString and bindLong take
      // only non-null values.
      protected override fun bind(statement: SupportSQLiteStatement, entity: RecordingSessionEntity) {
        statement.bindString(1, entity.id)
        val _tmpListeningSessionId: String? = entity.listeningSessionId
        if (_tmpListeningSessionId == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpListeningSessionId)
        }
        statement.bindString(3, entity.mode)
        statement.bindLong(4, entity.startedAtUtcMs)
        val _tmpEndedAtUtcMs: Long? = entity.endedAtUtcMs
        if (_tmpEndedAtUtcMs == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndedAtUtcMs)
        }
        statement.bindLong(6, entity.startedElapsedNs)
        val _tmpEndedElapsedNs: Long? = entity.endedElapsedNs
        if (_tmpEndedElapsedNs == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpEndedElapsedNs)
        }
        statement.bindString(8, entity.timezoneId)
        statement.bindString(9, entity.state)
        val _tmpEndReason: String? = entity.endReason
        if (_tmpEndReason == null) {
          statement.bindNull(10)
        } else {
          statement.bindString(10, _tmpEndReason)
        }
        // Booleans are stored as 1 or 0. The read side treats any nonzero value as true, so a
        // stored 2 would also read back as true.
        val _tmp: Int = if (entity.mediaPlaybackObserved) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmp_1: Int = if (entity.favorite) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        statement.bindString(13, entity.localRetention)
        statement.bindString(14, entity.serverRetention)
        statement.bindLong(15, entity.createdAtUtcMs)
        statement.bindLong(16, entity.updatedAtUtcMs)
      }
    }
    this.__updateAdapterOfRecordingSessionEntity = object : EntityDeletionOrUpdateAdapter<RecordingSessionEntity>(__db) {
      // There are seventeen placeholders: sixteen SET values plus the WHERE id. OR ABORT makes a
      // constraint conflict fail this statement instead of replacing another row.
      protected override fun createQuery(): String = "UPDATE OR ABORT `recording_session` SET `id` = ?,`listeningSessionId` = ?,`mode` = ?,`startedAtUtcMs` = ?,`endedAtUtcMs` = ?,`startedElapsedNs` = ?,`endedElapsedNs` = ?,`timezoneId` = ?,`state` = ?,`endReason` = ?,`mediaPlaybackObserved` = ?,`favorite` = ?,`localRetention` = ?,`serverRetention` = ?,`createdAtUtcMs` = ?,`updatedAtUtcMs` = ? WHERE `id` = ?"

      // Positions 1 to 16 match the insert adapter, so a column change must be mirrored here.
      protected override fun bind(statement: SupportSQLiteStatement, entity: RecordingSessionEntity) {
        statement.bindString(1, entity.id)
        val _tmpListeningSessionId: String? = entity.listeningSessionId
        if (_tmpListeningSessionId == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmpListeningSessionId)
        }
        statement.bindString(3, entity.mode)
        statement.bindLong(4, entity.startedAtUtcMs)
        val _tmpEndedAtUtcMs: Long? = entity.endedAtUtcMs
        if (_tmpEndedAtUtcMs == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndedAtUtcMs)
        }
        statement.bindLong(6, entity.startedElapsedNs)
        val _tmpEndedElapsedNs: Long? = entity.endedElapsedNs
        if (_tmpEndedElapsedNs == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpEndedElapsedNs)
        }
        statement.bindString(8, entity.timezoneId)
        statement.bindString(9, entity.state)
        val _tmpEndReason: String? = entity.endReason
        if (_tmpEndReason == null) {
          statement.bindNull(10)
        } else {
          statement.bindString(10, _tmpEndReason)
        }
        val _tmp: Int = if (entity.mediaPlaybackObserved) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmp_1: Int = if (entity.favorite) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        statement.bindString(13, entity.localRetention)
        statement.bindString(14, entity.serverRetention)
        statement.bindLong(15, entity.createdAtUtcMs)
        statement.bindLong(16, entity.updatedAtUtcMs)
        // Position 17 is the WHERE key and gets the same id as position 1. The update can only
        // reach the row that already has this id, and it rewrites that id with its current value.
        // When no row has the id, nothing changes and no error is raised.
        statement.bindString(17, entity.id)
      }
    }
    this.__preparedStmtOfEndSession = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Sets exactly five columns on one row matched by id. Every other column, including
        // startedAtUtcMs and favorite, keeps its stored value.
        val _query: String = "UPDATE recording_session SET endedAtUtcMs = ?, endedElapsedNs = ?, endReason = ?, state = ?, updatedAtUtcMs = ? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfMarkAllUnfinished = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Touches only rows whose state is ACTIVE or FINALIZING. For example, with three rows in
        // ACTIVE, FINALIZING and some other state, only the first two get the new state, endReason
        // and updatedAtUtcMs. If the state passed in is ACTIVE or FINALIZING itself, those rows
        // still match on the next call.
        val _query: String = "UPDATE recording_session SET state = ?, endReason = ?, updatedAtUtcMs = ? WHERE state IN ('ACTIVE','FINALIZING')"
        return _query
      }
    }
  }

  /**
   * The true argument marks this as a transactional write for CoroutinesRoom. The explicit
   * transaction inside makes the insert commit or roll back as a unit.
   */
  public override suspend fun upsert(session: RecordingSessionEntity): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        // With INSERT OR REPLACE, a second upsert of the same entity leaves one row, not two.
        __insertionAdapterOfRecordingSessionEntity.insert(session)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * handle returns the number of rows it affected, but that count is dropped here. Updating an id
   * that is not stored is therefore a silent no-op; use upsert when the row may not exist yet.
   */
  public override suspend fun update(session: RecordingSessionEntity): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __updateAdapterOfRecordingSessionEntity.handle(session)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Writes the closing timestamps, reason and state for one session without loading it first. An
   * unknown id changes nothing and raises no error.
   */
  public override suspend fun endSession(
    id: String,
    endedAtUtcMs: Long,
    endedElapsedNs: Long,
    endReason: String,
    state: String,
    updatedAt: Long,
  ): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // acquire hands out the cached statement when no other caller is using it, and otherwise a
      // fresh one. It is returned in the outer finally.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfEndSession.acquire()
      // Bind order follows the SQL placeholders: the five SET values first, then id at position 6.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, endedAtUtcMs)
      _argIndex = 2
      _stmt.bindLong(_argIndex, endedElapsedNs)
      _argIndex = 3
      _stmt.bindString(_argIndex, endReason)
      _argIndex = 4
      _stmt.bindString(_argIndex, state)
      _argIndex = 5
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 6
      _stmt.bindString(_argIndex, id)
      // The release sits in an outer finally so the statement goes back to its owner even if
      // beginTransaction or the update throws.
      try {
        __db.beginTransaction()
        try {
          // The affected-row count is ignored, so a caller cannot tell from this method whether
          // the id existed.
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

  /**
   * Bulk-closes every session still ACTIVE or FINALIZING with one state, reason and timestamp.
   * Matching no rows is not an error.
   */
  public override suspend fun markAllUnfinished(
    state: String,
    endReason: String,
    updatedAt: Long,
  ): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // The same acquire/release pairing as endSession applies: bind, run inside a transaction,
      // then release in finally.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfMarkAllUnfinished.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, state)
      _argIndex = 2
      _stmt.bindString(_argIndex, endReason)
      _argIndex = 3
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
        __preparedStmtOfMarkAllUnfinished.release(_stmt)
      }
    }
  })

  /**
   * Returns the row with this id, or null when none matches.
   */
  public override suspend fun get(id: String): RecordingSessionEntity? {
    val _sql: String = "SELECT * FROM recording_session WHERE id = ?"
    // The 1 reserves one bind slot for the id. The query object comes from Room's pool and is
    // handed back in the finally below.
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, id)
    // Lets cancellation of the calling coroutine cancel the running query, where the platform
    // supports it.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // False means the read does not open its own transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<RecordingSessionEntity?> {
      public override fun call(): RecordingSessionEntity? {
        // The false argument asks for a cursor without copying it for a transaction.
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          // Indexes are looked up by column name, so column order in SELECT * does not matter.
          // Each lookup throws if a column is missing from the table.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfListeningSessionId: Int = getColumnIndexOrThrow(_cursor, "listeningSessionId")
          val _cursorIndexOfMode: Int = getColumnIndexOrThrow(_cursor, "mode")
          val _cursorIndexOfStartedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "startedAtUtcMs")
          val _cursorIndexOfEndedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "endedAtUtcMs")
          val _cursorIndexOfStartedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "startedElapsedNs")
          val _cursorIndexOfEndedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "endedElapsedNs")
          val _cursorIndexOfTimezoneId: Int = getColumnIndexOrThrow(_cursor, "timezoneId")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfEndReason: Int = getColumnIndexOrThrow(_cursor, "endReason")
          val _cursorIndexOfMediaPlaybackObserved: Int = getColumnIndexOrThrow(_cursor, "mediaPlaybackObserved")
          val _cursorIndexOfFavorite: Int = getColumnIndexOrThrow(_cursor, "favorite")
          val _cursorIndexOfLocalRetention: Int = getColumnIndexOrThrow(_cursor, "localRetention")
          val _cursorIndexOfServerRetention: Int = getColumnIndexOrThrow(_cursor, "serverRetention")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "createdAtUtcMs")
          val _cursorIndexOfUpdatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "updatedAtUtcMs")
          val _result: RecordingSessionEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpListeningSessionId: String?
            if (_cursor.isNull(_cursorIndexOfListeningSessionId)) {
              _tmpListeningSessionId = null
            } else {
              _tmpListeningSessionId = _cursor.getString(_cursorIndexOfListeningSessionId)
            }
            val _tmpMode: String
            _tmpMode = _cursor.getString(_cursorIndexOfMode)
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
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpEndReason: String?
            if (_cursor.isNull(_cursorIndexOfEndReason)) {
              _tmpEndReason = null
            } else {
              _tmpEndReason = _cursor.getString(_cursorIndexOfEndReason)
            }
            val _tmpMediaPlaybackObserved: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfMediaPlaybackObserved)
            // Any nonzero integer becomes true. For example, 1 gives true and 0 gives false.
            _tmpMediaPlaybackObserved = _tmp != 0
            val _tmpFavorite: Boolean
            val _tmp_1: Int
            _tmp_1 = _cursor.getInt(_cursorIndexOfFavorite)
            _tmpFavorite = _tmp_1 != 0
            val _tmpLocalRetention: String
            _tmpLocalRetention = _cursor.getString(_cursorIndexOfLocalRetention)
            val _tmpServerRetention: String
            _tmpServerRetention = _cursor.getString(_cursorIndexOfServerRetention)
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            val _tmpUpdatedAtUtcMs: Long
            _tmpUpdatedAtUtcMs = _cursor.getLong(_cursorIndexOfUpdatedAtUtcMs)
            // The arguments follow the entity's constructor order, which is also the insert column
            // order.
            _result = RecordingSessionEntity(_tmpId,_tmpListeningSessionId,_tmpMode,_tmpStartedAtUtcMs,_tmpEndedAtUtcMs,_tmpStartedElapsedNs,_tmpEndedElapsedNs,_tmpTimezoneId,_tmpState,_tmpEndReason,_tmpMediaPlaybackObserved,_tmpFavorite,_tmpLocalRetention,_tmpServerRetention,_tmpCreatedAtUtcMs,_tmpUpdatedAtUtcMs)
          } else {
            _result = null
          }
          return _result
        } finally {
          // Closing the cursor and releasing the pooled query happen on success, on empty results
          // and on exceptions alike.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns every session, newest startedAtUtcMs first. An empty table yields an empty list, never
   * null.
   */
  public override suspend fun all(): List<RecordingSessionEntity> {
    val _sql: String = "SELECT * FROM recording_session ORDER BY startedAtUtcMs DESC"
    // The 0 means this query has no bind arguments.
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<RecordingSessionEntity>> {
      public override fun call(): List<RecordingSessionEntity> {
        val _cursor: Cursor = query(__db, _statement, false, _cancellationSignal)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfListeningSessionId: Int = getColumnIndexOrThrow(_cursor, "listeningSessionId")
          val _cursorIndexOfMode: Int = getColumnIndexOrThrow(_cursor, "mode")
          val _cursorIndexOfStartedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "startedAtUtcMs")
          val _cursorIndexOfEndedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "endedAtUtcMs")
          val _cursorIndexOfStartedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "startedElapsedNs")
          val _cursorIndexOfEndedElapsedNs: Int = getColumnIndexOrThrow(_cursor, "endedElapsedNs")
          val _cursorIndexOfTimezoneId: Int = getColumnIndexOrThrow(_cursor, "timezoneId")
          val _cursorIndexOfState: Int = getColumnIndexOrThrow(_cursor, "state")
          val _cursorIndexOfEndReason: Int = getColumnIndexOrThrow(_cursor, "endReason")
          val _cursorIndexOfMediaPlaybackObserved: Int = getColumnIndexOrThrow(_cursor, "mediaPlaybackObserved")
          val _cursorIndexOfFavorite: Int = getColumnIndexOrThrow(_cursor, "favorite")
          val _cursorIndexOfLocalRetention: Int = getColumnIndexOrThrow(_cursor, "localRetention")
          val _cursorIndexOfServerRetention: Int = getColumnIndexOrThrow(_cursor, "serverRetention")
          val _cursorIndexOfCreatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "createdAtUtcMs")
          val _cursorIndexOfUpdatedAtUtcMs: Int = getColumnIndexOrThrow(_cursor, "updatedAtUtcMs")
          // Capacity is preset to the cursor's row count so adding rows never has to grow the
          // list.
          val _result: MutableList<RecordingSessionEntity> = ArrayList<RecordingSessionEntity>(_cursor.getCount())
          // The cursor starts before the first row, so moveToNext reaches every row exactly once,
          // in the ORDER BY order.
          while (_cursor.moveToNext()) {
            val _item: RecordingSessionEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpListeningSessionId: String?
            if (_cursor.isNull(_cursorIndexOfListeningSessionId)) {
              _tmpListeningSessionId = null
            } else {
              _tmpListeningSessionId = _cursor.getString(_cursorIndexOfListeningSessionId)
            }
            val _tmpMode: String
            _tmpMode = _cursor.getString(_cursorIndexOfMode)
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
            val _tmpState: String
            _tmpState = _cursor.getString(_cursorIndexOfState)
            val _tmpEndReason: String?
            if (_cursor.isNull(_cursorIndexOfEndReason)) {
              _tmpEndReason = null
            } else {
              _tmpEndReason = _cursor.getString(_cursorIndexOfEndReason)
            }
            val _tmpMediaPlaybackObserved: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfMediaPlaybackObserved)
            // Same 0/1 mapping as in get: any nonzero integer reads as true.
            _tmpMediaPlaybackObserved = _tmp != 0
            val _tmpFavorite: Boolean
            val _tmp_1: Int
            _tmp_1 = _cursor.getInt(_cursorIndexOfFavorite)
            _tmpFavorite = _tmp_1 != 0
            val _tmpLocalRetention: String
            _tmpLocalRetention = _cursor.getString(_cursorIndexOfLocalRetention)
            val _tmpServerRetention: String
            _tmpServerRetention = _cursor.getString(_cursorIndexOfServerRetention)
            val _tmpCreatedAtUtcMs: Long
            _tmpCreatedAtUtcMs = _cursor.getLong(_cursorIndexOfCreatedAtUtcMs)
            val _tmpUpdatedAtUtcMs: Long
            _tmpUpdatedAtUtcMs = _cursor.getLong(_cursorIndexOfUpdatedAtUtcMs)
            // Built with the same argument order as in get. A change to the entity's fields must
            // be made in both places.
            _item = RecordingSessionEntity(_tmpId,_tmpListeningSessionId,_tmpMode,_tmpStartedAtUtcMs,_tmpEndedAtUtcMs,_tmpStartedElapsedNs,_tmpEndedElapsedNs,_tmpTimezoneId,_tmpState,_tmpEndReason,_tmpMediaPlaybackObserved,_tmpFavorite,_tmpLocalRetention,_tmpServerRetention,_tmpCreatedAtUtcMs,_tmpUpdatedAtUtcMs)
            _result.add(_item)
          }
          // The list is fully built before the cursor is closed in the finally below.
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to String, Long or an integer flag,
     * so no type converter class is needed.
     */
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
